/*
 * Holds one member's profile as an immutable value; location, verification, presence, DM and call
 * permissions and completeness have defaults.
 */
package online.evrania.tetekelly

data class Member(
    val jid: String, val name: String, val gender: String, val age: String,
    val bio: String, val location: String = "",
    val photo: String?, val approved: Boolean,
    val verified: Boolean = false,
    val online: Boolean = false,
    val allowDms: Boolean = true, val allowCalls: Boolean = true,
    val profileComplete: Boolean = false
)
