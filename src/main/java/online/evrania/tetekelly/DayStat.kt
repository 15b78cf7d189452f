package online.evrania.tetekelly

/** A day's totals. */
data class DayStat(
    val date: String,
    val revenue: Double,
    val expenses: Double,
    val profit: Double,
    val txCount: Int,
)
