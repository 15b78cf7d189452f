/*
 * Binds chat-list rows from a fixed list of Convo, showing title, preview, time and either a photo
 * or an initial. A tap hands the row's Convo to onTap.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ConvoAdapter(private val items: List<Convo>, private val onTap: (Convo) -> Unit)
    : RecyclerView.Adapter<ConvoAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val photo: ImageView = v.findViewById(R.id.photo)
        val initial: TextView = v.findViewById(R.id.photoInitial)
        val title: TextView = v.findViewById(R.id.title)
        val preview: TextView = v.findViewById(R.id.preview)
        val time: TextView = v.findViewById(R.id.time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_convo, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.title.text = c.title
        holder.preview.text = c.preview
        holder.time.text = c.time
        // The AI row always shows TK. A DM shows the first character of its title in upper case,
        // or ? when the title is empty.
        holder.initial.text = if (c.type == "ai") "TK" else c.title.firstOrNull()?.uppercase() ?: "?"
        // Placeholder 0 clears any photo left from a recycled row before the new one loads.
        ImageLoader.load(holder.photo, c.photo, 0)
        // With a photo present, the initial is blanked so only the picture shows.
        if (c.photo != null) holder.initial.text = ""
        holder.itemView.setOnClickListener { onTap(c) }
    }

    override fun getItemCount() = items.size
}
