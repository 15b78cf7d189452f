package online.evrania.tetekelly

/** A chat bubble. serverId is 0 for messages that only live on this device; sender names a group message's author. */
data class Msg(
    val text: String,
    val fromMe: Boolean,
    val ts: Long = System.currentTimeMillis(),
    val imageUri: String? = null,
    val serverId: Long = 0,
    val pending: Boolean = false,
    val sender: String = ""
)
