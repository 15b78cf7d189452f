/*
 * Renders a fixed list of Member records as tappable cards in a RecyclerView. Each card shows the
 * name, a joined age, gender and location line, and a bio with a fallback. It also shows either a
 * loaded photo or the name's first letter, and it reports taps back through the callback.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DiscoverAdapter(private val items: List<Member>, private val onTap: (Member) -> Unit)
    : RecyclerView.Adapter<DiscoverAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val photo: ImageView = v.findViewById(R.id.cardPhoto)
        val initial: TextView = v.findViewById(R.id.cardInitial)
        val name: TextView = v.findViewById(R.id.cardName)
        val meta: TextView = v.findViewById(R.id.cardMeta)
        val bio: TextView = v.findViewById(R.id.cardBio)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_discover_card, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        holder.name.text = m.name
        // Blank parts are dropped before joining, so age "25", gender "female" and an empty
        // location give "25 · Female".
        holder.meta.text = listOf(m.age, m.gender.replaceFirstChar { it.uppercase() }, m.location)
            .filter { it.isNotBlank() }.joinToString(" · ")
        holder.bio.text = if (m.bio.isNotBlank()) m.bio else "No bio"
        holder.initial.text = m.name.firstOrNull()?.uppercase() ?: "?"
        ImageLoader.load(holder.photo, m.photo, 0)
        // The initial is set first so that cards without a photo keep a letter; a non-null photo
        // clears it.
        if (m.photo != null) holder.initial.text = "" // hide initial once photo set
        holder.itemView.setOnClickListener { onTap(m) }
    }

    override fun getItemCount() = items.size
}
