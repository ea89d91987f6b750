/*
 * Binds a list of RadioStation values to RecyclerView rows and calls the given callback when a row
 * is tapped. submit replaces the list and the current station id together and redraws every row.
 * Each bind fills in the name, a subtitle, a quality tag, initials and the logo, and marks the
 * current station's row as selected.
 */
package gr.peldero.tv2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class RadioAdapter(private val onClick: (RadioStation) -> Unit) :
    RecyclerView.Adapter<RadioAdapter.VH>() {

    private var items: List<RadioStation> = emptyList()
    private var currentId: String? = null

    class VH(val root: View) : RecyclerView.ViewHolder(root) {
        val logo: ImageView = itemView.findViewById(R.id.logo)
        val initial: TextView = itemView.findViewById(R.id.initial)
        val name: TextView = itemView.findViewById(R.id.name)
        val sub: TextView = itemView.findViewById(R.id.sub)
        val quality: TextView = itemView.findViewById(R.id.quality)
    }

    fun submit(list: List<RadioStation>, current: String?) {
        // Redraws all rows because both the contents and the selected row may have changed.
        items = list; currentId = current; notifyDataSetChanged()
    }

    fun getCurrentId() = currentId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_radio, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val s = items[position]
        h.name.text = s.name
        // Locale.US keeps a dot as the decimal separator, so 99.5 shows as "99.5". A null
        // frequency is left out of the subtitle.
        val freq = s.frequency?.let { String.format(Locale.US, "%.1f", it) }
        // Uses the place and falls back to the area when the place is blank, giving text such as
        // "99.5 · Athens · mp3".
        h.sub.text = listOfNotNull(freq, s.place.ifBlank { s.area }, s.codec).joinToString(" · ")
        // A bitrate of 192 or more shows "HQ", and 128 shows "128k".
        h.quality.text = if (s.bitrate >= 192) "HQ" else "${s.bitrate}k"
        // Takes the first letter of at most two words, so "radio city fm" gives "RC". Blank pieces
        // are filtered out, so leading spaces do not cause an error.
        h.initial.text = s.name.split(Regex("\\s+")).filter { it.isNotBlank() }
            .take(2).joinToString("") { it.first().uppercaseChar().toString() }
        // A blank logo clears the drawable and the pending download, so a recycled row does not
        // keep the previous station's logo.
        ImageLoader.load(s.logo, h.logo)
        // Row selection follows the id passed to submit.
        h.root.isSelected = s.id == currentId
        h.root.contentDescription = s.name
        h.root.setOnClickListener { onClick(s) }
    }
}
