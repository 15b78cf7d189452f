/*
 * Binds group rows whose button and whole row share one click handler, choosing open or join from
 * joined as it stood at bind time.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Groups: a joined one opens on tap; another shows Join. */
class GroupAdapter(
    private val items: List<GroupRow>,
    private val onOpen: (GroupRow) -> Unit,
    private val onJoin: (GroupRow) -> Unit
) : RecyclerView.Adapter<GroupAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.title)
        val join: Button = v.findViewById(R.id.joinBtn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val g = items[position]
        holder.name.text = g.name
        holder.join.text = if (g.joined) "Open" else "Join"
        // Both targets use this listener, so tapping the row acts like the button. A change in
        // membership only shows once the list is rebound with new rows.
        val tap = View.OnClickListener { if (g.joined) onOpen(g) else onJoin(g) }
        holder.join.setOnClickListener(tap)
        holder.itemView.setOnClickListener(tap)
    }

    override fun getItemCount() = items.size
}
