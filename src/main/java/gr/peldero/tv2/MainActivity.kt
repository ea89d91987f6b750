/*
 * Main screen. It loads the channel catalog on a background thread and shows it in a grid,
 * narrowed by the selected category chip and the search text. Tapping a channel opens it in the
 * player or in an external app. onCreate points Api.base at the saved server, wires the adapter to
 * the favorites kept in Prefs, then starts both the catalog load and a sync pull. A successful
 * load fills Catalog.channels and rebuilds the chips, and every later change passes through
 * render, which recomputes the visible list from the filter and the query. Favorite toggles and
 * the sync dialog write to Prefs, push or pull through Sync, and then re-render.
 */
package gr.peldero.tv2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import gr.peldero.tv2.databinding.ActivityMainBinding
import gr.peldero.tv2.databinding.DialogSyncBinding

import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    private lateinit var adapter: ChannelAdapter

    /**
     * True when the device reports leanback or television hardware. It sets the column count, the
     * adapter's mode and the delayed focus request in render.
     */
    private val isTv: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                packageManager.hasSystemFeature("android.hardware.type.television")
    }

    /**
     * Key of the selected chip: "all", "national", "favorites", "recent", or a category name,
     * which is its own key.
     */
    private var filter = "all"
    /**
     * Raw search text. It is trimmed and lowercased only in visible.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)
        // Set before the adapter and the first load, so both use the saved server.
        Api.base = prefs.baseUrl
        ImageLoader.init(this)

        // baseUrl and isFavorite are read on each call, so a server or favorite changed later
        // shows up without recreating the adapter.
        adapter = ChannelAdapter(
            onClick = { openChannel(it) },
            onFavorite = { toggleFavorite(it) },
            isFavorite = { prefs.isFavorite(it) },
            baseUrl = { Api.base },
            isTv = isTv
        )
        // The column count is fixed when the activity is created.
        b.list.layoutManager = GridLayoutManager(this, columns())
        b.list.adapter = adapter

        // Filter the list as the search text changes.
        b.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s?.toString().orEmpty(); render()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        b.epg.setOnClickListener { startActivity(Intent(this, EpgActivity::class.java)) }
        b.radio.setOnClickListener { startActivity(Intent(this, RadioActivity::class.java)) }
        b.refresh.setOnClickListener { load(force = true) }
        b.sync.setOnClickListener { showSyncDialog() }

        load()
        // notifyDataSetChanged rebinds even the rows whose data is unchanged, so their favorite
        // stars pick up the values pulled from the server.
        Sync.pull(prefs) { ok -> if (ok) { render(); adapter.notifyDataSetChanged() } }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list on return so stars and history changed on other screens show up; while
        // the first load is under way there is nothing to rebuild yet.
        if (Catalog.channels.isNotEmpty()) render()
    }

    /**
     * Example: a TV gets 5 columns in any orientation; a phone gets 3 in portrait and 6 in
     * landscape.
     */
    private fun columns(): Int = when {
        isTv -> 5
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> 3
        else -> 6
    }

    /**
     * force marks a refresh the user asked for, and only that kind of refresh shows toasts. On
     * failure Catalog.channels is left as it was.
     */
    private fun load(force: Boolean = false) {
        b.progress.visibility = View.VISIBLE
        b.empty.visibility = View.GONE
        // The fetch runs off the UI thread. runCatching turns any exception into a failure result,
        // and the views are touched only inside runOnUiThread.
        Thread {
            val r = runCatching { Api.fetchChannels() }
            runOnUiThread {
                b.progress.visibility = View.GONE
                r.onSuccess { list ->
                    Catalog.channels = list
                    buildChips(); render()
                    // Counts only the alive flag. The status line in render also requires
                    // playable, so the two numbers can differ.
                    if (force) toast("${list.count { it.alive }} ζωντανά κανάλια")
                }.onFailure {
                    b.empty.visibility = View.VISIBLE
                    b.empty.text = getString(R.string.error_load) + "\n" + (it.message ?: "")
                    b.status.text = getString(R.string.error_load)
                    if (force) toast(getString(R.string.error_load))
                }
            }
        }.start()
    }

    private fun buildChips() {
        b.chips.removeAllViews()
        val order = listOf("Εθνικά", "Ειδήσεις", "Ψυχαγωγία", "Αθλητικά", "Παιδικά",
            "Μουσική", "Περιφερειακά", "Κύπρος", "Θρησκευτικά", "Θεσμικά", "Οικονομία", "Διεθνή")
        val present = Catalog.channels.map { it.category }.distinct()
        // Known categories keep the fixed order and unknown ones follow in catalog order. Example:
        // present [Διεθνή, X, Εθνικά] gives [Εθνικά, Διεθνή, X].
        val ordered = order.filter { it in present } + present.filter { it !in order }

        val tabs = mutableListOf("all" to "Όλα", "national" to "Πανελλήνια")
        ordered.forEach { tabs.add(it to it) }
        tabs.add("favorites" to "Αγαπημένα")
        tabs.add("recent" to "Πρόσφατα")

        for ((key, label) in tabs) {
            val chip = TextView(this).apply {
                text = label
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.text))
                setPadding(dp(12), dp(7), dp(12), dp(7))
                background = getDrawable(R.drawable.bg_chip)
                // After a reload, the chip whose key matches the current filter is selected again.
                isSelected = key == filter
                setOnClickListener {
                    filter = key
                    // Clears every chip before selecting this one, so only one chip stays
                    // selected.
                    for (i in 0 until b.chips.childCount) b.chips.getChildAt(i).isSelected = false
                    isSelected = true
                    render()
                }
            }
            b.chips.addView(chip, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(6) })
        }
    }

    /**
     * Reads prefs.history as a JSON array of objects and keeps their order. Non-object entries and
     * blank ids are skipped. If the text does not parse, the result is empty.
     */
    private fun recentIds(): List<String> {
        val out = ArrayList<String>()
        try {
            val a = JSONArray(prefs.history)
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val id = o.optString("id"); if (id.isNotBlank()) out.add(id)
            }
        } catch (_: Throwable) {}
        return out
    }

    private fun visible(): List<Channel> {
        var list: List<Channel> = Catalog.channels
        list = when (filter) {
            "favorites" -> list.filter { prefs.isFavorite(it.id) }
            "recent" -> {
                val order = recentIds()
                // Channels missing from the history drop out. With duplicate ids, indexOf uses the
                // first position. Example: history [b, a] lists b, then a.
                list.filter { it.id in order }.sortedBy { order.indexOf(it.id) }
            }
            "all" -> list
            "national" -> list.filter { it.group == "national" }
            else -> list.filter { it.category == filter }
        }
        val q = query.trim().lowercase()
        // The match runs on name plus a space plus category. Example: name "Alpha" with category
        // "News" matches the query "a n".
        if (q.isNotEmpty()) list = list.filter {
            (it.name + " " + it.category).lowercase().contains(q)
        }
        // Favorites first, then catalog order (don't reorder "recent" order).
        return if (filter == "recent") list
        else list.sortedWith(compareBy({ if (!prefs.isFavorite(it.id)) 1 else 0 },
                                        { Catalog.channels.indexOf(it) }))
    }

    private fun render() {
        val list = visible()
        adapter.submit(list)
        b.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // Set on every render, which replaces any load-error text that was showing.
        b.empty.text = getString(R.string.empty)
        // Counted over the whole catalog, not over the filtered list.
        val alive = Catalog.channels.count { it.playable && it.alive }
        b.status.text = "$alive ζωντανά · ${Catalog.channels.size} κανάλια"

        // Focus is requested after a delay so the grid has laid out its children. Every render
        // posts another request, which leaves the focus in the search field while the user types.
        if (isTv) b.list.postDelayed({
            // Skipped while the search field has focus, so typing is not interrupted.
            if (b.search.hasFocus()) return@postDelayed
            b.list.requestFocus()
            b.list.getChildAt(0)?.requestFocus()
        }, 600)
    }

    private fun openChannel(ch: Channel) {
        when (ch.kind) {
            "external" -> {
                // An empty external URL falls back to the channel page. If both are blank, only a
                // toast is shown.
                val url = ch.external.ifBlank { ch.page }
                if (url.isBlank()) { toast(getString(R.string.no_stream)); return }
                toast(getString(R.string.external_note))
                // runCatching swallows the failure when no installed app can handle the URL.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            "none" -> toast(ch.note.ifBlank { getString(R.string.no_stream) })
            else -> startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("id", ch.id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    private fun toggleFavorite(ch: Channel) {
        // The returned value is the new state, where true means now a favorite. It picks the star
        // or cross in the toast.
        val now = prefs.toggleFavorite(ch.id)
        // Re-rendering moves the channel into or out of the favorites-first block.
        render()
        toast((if (now) "★ " else "✕ ") + ch.name)
        Sync.push(prefs)
    }

    /* ---------- sync dialog ---------- */
    private fun showSyncDialog() {
        val d = DialogSyncBinding.inflate(layoutInflater)
        d.code.setText(prefs.code)
        d.server.setText(prefs.baseUrl)
        // The message depends only on whether a code exists, not on contact with the server.
        d.state.text = if (prefs.code.isBlank()) "Δεν έχει δημιουργηθεί κωδικός ακόμη."
                       else "Συγχρονισμένο με τον server."
        val dlg = AlertDialog.Builder(this).setView(d.root).create()

        d.copy.setOnClickListener {
            val t = d.code.text.toString().trim().uppercase()
            if (t.isBlank()) return@setOnClickListener
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("TV2", t)); toast("Ο κωδικός αντιγράφηκε")
        }
        d.newCode.setOnClickListener {
            // A fresh code is stored and pushed at once, so the server holds state under it.
            prefs.code = Sync.newCode()
            d.code.setText(prefs.code); d.state.text = "Νέος κωδικός — βάλε τον και στο web."
            Sync.push(prefs)
        }
        d.apply.setOnClickListener {
            val t = d.code.text.toString().trim().uppercase()
            // Input is uppercased before the check. Example: "abc234" becomes "ABC234" and passes;
            // "ABC10" fails on length and on the digits 1 and 0.
            if (!Regex("^[A-Z2-9]{6,12}$").matches(t)) { toast(getString(R.string.sync_bad)); return@setOnClickListener }
            prefs.code = t; d.code.setText(t); d.state.text = "Σύνδεση…"
            // Pulls the server state under the code first, then pushes the current prefs back
            // after re-rendering.
            Sync.pull(prefs) { ok ->
                d.state.text = if (ok) "Συγχρονίστηκε ✓" else "Ο server δεν απάντησε"
                render(); adapter.notifyDataSetChanged()
                Sync.push(prefs)
            }
        }
        d.saveServer.setOnClickListener {
            // The field is refilled from prefs.baseUrl so it shows the value that was stored.
            prefs.baseUrl = d.server.text.toString(); Api.base = prefs.baseUrl
            d.server.setText(prefs.baseUrl); d.state.text = "Server: ${prefs.baseUrl}"
            // Reloads the catalog from the new server, with the result toasts of a forced refresh.
            dlg.dismiss(); load(force = true)
        }
        dlg.show()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Truncates toward zero. Example: 12 dp at density 2.75 is 33 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
