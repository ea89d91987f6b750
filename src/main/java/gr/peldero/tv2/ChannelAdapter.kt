/*
 * Shows channels in a RecyclerView list, one card per Channel. submit replaces the whole list and
 * redraws every row, and each holder's bind fills in the name, category, status badge, logo or
 * initials and favorite star, then routes taps to the constructor callbacks. Favorite state and
 * the base URL are read through functions at bind time, so each rebind uses their current values.
 */
package gr.peldero.tv2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import gr.peldero.tv2.databinding.ItemChannelBinding

class ChannelAdapter(
    private val onClick: (Channel) -> Unit,
    private val onFavorite: (Channel) -> Unit,
    private val isFavorite: (String) -> Boolean,
    private val baseUrl: () -> String,
    private val isTv: Boolean = false,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private var items: List<Channel> = emptyList()

    fun submit(list: List<Channel>) {
        items = list
        // There is no diffing here: every row is rebound, which is also how changed favorites
        // reach the star icons.
        notifyDataSetChanged()
    }

    inner class VH(private val b: ItemChannelBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(ch: Channel) {
            if (isTv) {
                val d = b.root.resources.displayMetrics.density
                // The height is set in dp, so 118 at density 2.0 gives 236 px.
                b.logoWrap.layoutParams = b.logoWrap.layoutParams.apply { height = (118 * d).toInt() }
                b.name.textSize = 17f
                b.category.textSize = 12f
                b.badge.textSize = 10f
            }
            b.name.text = ch.name
            b.category.text = ch.category
            b.root.alpha = if (ch.kind == "none") 0.6f else 1f

            // Status badge per mode.
            b.badge.text = when {
                ch.kind == "external" -> "WEB"
                ch.kind == "embed" -> "LIVE"
                ch.kind == "none" -> "—"
                // External and embed channels get a fixed label, and only the remaining kinds
                // depend on alive.
                ch.alive -> "LIVE"
                else -> "OFF"
            }
            b.badge.visibility = View.VISIBLE

            val logoUrl = if (ch.logo.isBlank()) "" else baseUrl().trimEnd('/') + "/" + ch.logo
            b.initial.text = initials(ch.name)
            b.initial.visibility = if (ch.logo.isBlank()) View.VISIBLE else View.GONE
            b.logo.visibility = if (ch.logo.isBlank()) View.GONE else View.VISIBLE
            ImageLoader.load(logoUrl, b.logo)

            b.star.setImageResource(
                if (isFavorite(ch.id)) R.drawable.ic_star_filled else R.drawable.ic_star
            )
            b.root.setOnClickListener { onClick(ch) }
            b.star.setOnClickListener { onFavorite(ch) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    companion object {
        fun initials(name: String): String {
            // Symbols become spaces, so "Star-Channel" gives "SC" and one word "Alpha" gives "AL".
            // A name with no letters or digits gives "TV".
            val parts = name.replace(Regex("[^\\p{L}\\p{N} ]"), " ")
                .trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (parts.isEmpty()) return "TV"
            val first = parts[0]
            val second = if (parts.size > 1) parts[1] else first.drop(1)
            return (first.take(1) + second.take(1)).uppercase()
        }
    }
}
