package online.evrania.tetekelly

/** A row of the chat list: the pinned AI chat ("ai") or a DM ("dm") with peerJid. */
data class Convo(
    val type: String,
    val peerJid: String?,
    val title: String,
    val photo: String?,
    val preview: String,
    val time: String
)
