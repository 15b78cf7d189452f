/*
 * A group as listed for one member; joined tells whether that member is already in it.
 */
package online.evrania.tetekelly

data class GroupRow(val id: Int, val name: String, val joined: Boolean)
