/*
 * Immutable record of one money transaction, with date defaulting to empty.
 */
package online.evrania.tetekelly

data class TxRow(
    val id: Int,
    val type: String,
    val clientName: String,
    val category: String,
    val amount: Double,
    val description: String,
    val session: String,
    val date: String = ""
)
