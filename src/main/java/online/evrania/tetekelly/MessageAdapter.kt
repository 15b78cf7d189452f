/*
 * Lays out each Msg as a chat bubble. Alignment and colour come from fromMe, the sender line from
 * showSender, and the text and image each show only when present.
 */
package online.evrania.tetekelly

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Chat bubbles, mine on the right; in a group (showSender) each incoming bubble names its sender. */
class MessageAdapter(private val items: List<Msg>, private val showSender: Boolean = false)
    : RecyclerView.Adapter<MessageAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val bubble: LinearLayout = v.findViewById(R.id.bubble)
        val sender: TextView = v.findViewById(R.id.sender)
        val image: ImageView = v.findViewById(R.id.photo)
        val text: TextView = v.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_msg, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        (holder.itemView as LinearLayout).gravity = if (m.fromMe) Gravity.END else Gravity.START
        holder.bubble.setBackgroundColor(Color.parseColor(if (m.fromMe) "#D9FDD3" else "#FFFFFF"))
        holder.sender.text = m.sender
        // Only a group shows names, and only on other people's messages; DMs and my own messages
        // never show one.
        holder.sender.visibility = if (showSender && !m.fromMe) View.VISIBLE else View.GONE
        holder.text.text = m.text
        // An image-only message has empty text, so only its picture shows.
        holder.text.visibility = if (m.text.isEmpty()) View.GONE else View.VISIBLE
        holder.image.visibility = if (m.imageUri == null) View.GONE else View.VISIBLE
        // Called even when imageUri is null, which clears the view so a recycled bubble does not
        // keep an old picture.
        ImageLoader.load(holder.image, m.imageUri, 0)
    }

    override fun getItemCount() = items.size
}
