/*
 * Shows a program guide screen made of three parts: a row of seven day chips, a column of channel
 * names and a horizontally scrolling timeline where each program is a tile whose width follows its
 * airtime. Choosing a chip sets offset, redraws the chips and calls load. load fetches the channel
 * list and that day's programs off the UI thread, then hands both to render, which rebuilds the
 * name column and the grid side by side. Tapping a tile opens showProgram, which schedules a
 * reminder through ReminderScheduler only once exact alarms are allowed.
 */
package gr.peldero.tv2

import android.app.AlarmManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import gr.peldero.tv2.databinding.ActivityEpgBinding
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** EPG: channels × timeline grid, Greek, with day navigation for the next 7 days. */
class EpgActivity : AppCompatActivity() {
    private lateinit var b: ActivityEpgBinding
    /**
     * Counts days after today in Athens time, from 0 to 6, and only the day chips set it; load,
     * render and the stale-answer check all read it.
     */
    private var offset = 0 // 0 = today
    /**
     * Day boundaries, chip dates, tile times and the current-hour scroll all use this zone, not
     * the device zone.
     */
    private val zone = ZoneId.of("Europe/Athens")
    private val density by lazy { resources.displayMetrics.density }
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
    private val dayFmt = DateTimeFormatter.ofPattern("EEE dd/MM", Locale("el", "GR"))

    /**
     * Keyed by channel id and used for row names and sort order; a missing id falls back to
     * showing the id itself.
     */
    private var channels: Map<String, Channel> = emptyMap()
    /**
     * Holds program lists keyed by channel id for the loaded day; when it is empty, render shows
     * the epg_empty text and draws no rows.
     */
    private var data: Map<String, List<EpgProgram>> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityEpgBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        // On API 33 and above, posting notifications needs a runtime grant, so it is asked for
        // when the screen opens.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 11)
        buildDays()
        load()
    }

    // ---- days bar ----
    private fun buildDays() {
        // The whole bar is rebuilt on every choice, so the selected state and text colour always
        // follow offset.
        b.days.removeAllViews()
        for (i in 0..6) {
            // Dates are taken from the current clock on each rebuild, so chip 0 stays today in
            // Athens even across midnight.
            val date = LocalDate.now(zone).plusDays(i.toLong())
            val label = if (i == 0) "Σήμερα" else date.format(dayFmt)
            val tv = TextView(this).apply {
                text = label; textSize = 12f; gravity = Gravity.CENTER
                setPadding(dp(11), dp(7), dp(11), dp(7))
                setBackgroundResource(R.drawable.bg_chip)
                isSelected = (i == offset)
                setTextColor(ContextCompat.getColor(this@EpgActivity,
                    if (isSelected) R.color.accent else R.color.text))
                // offset is set before buildDays so the tapped chip is drawn selected, and then
                // load fetches that day.
                setOnClickListener { offset = i; buildDays(); load() }
            }
            b.days.addView(tv, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = dp(6) })
        }
    }

    // ---- load ----
    private fun load() {
        val day = offset
        // LocalDate.toString gives the ISO form yyyy-MM-dd, so offset 2 asks for the date two days
        // after today.
        val date = LocalDate.now(zone).plusDays(day.toLong()).toString()
        b.status.text = getString(R.string.epg_loading)
        Thread {
            // The network is hit only while Catalog.channels is empty; a failed fetch gives an
            // empty list, leaves the catalog empty so a later load retries, and rows then show
            // ids.
            val ch = Catalog.channels.ifEmpty { runCatching { Api.fetchChannels() }.getOrElse { emptyList() } }
                .also { if (it.isNotEmpty()) Catalog.channels = it }
            // A failed EPG fetch becomes an empty map, so render reports the empty state instead
            // of crashing.
            val d = runCatching { Api.fetchEpgDay(date) }.getOrElse { emptyMap() }
            // The fields are assigned and rendered on the UI thread only, and only while the day
            // is still the chosen one, so a slower answer for an earlier choice is dropped.
            runOnUiThread { if (day == offset) { channels = ch.associateBy { it.id }; data = d; render() } }
        }.start()
    }

    private fun render() {
        // Both columns are cleared together because name cells and timeline rows are paired only
        // by their order.
        b.grid.removeAllViews(); b.names.removeAllViews()
        if (data.isEmpty()) { b.status.text = getString(R.string.epg_empty); return }

        // The day is measured in Athens time whatever the device zone is. dayEnd is the next
        // midnight, so a daylight-saving day lasts 23 or 25 hours.
        val day = LocalDate.now(zone).plusDays(offset.toLong())
        val dayStart = day.atStartOfDay(zone).toEpochSecond()
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
        // pixels per minute of airtime
        val pxPerMin = density * 1.55f
        val colW = dp(108)

        // empty cell above the name column + hour header across the grid
        b.names.addView(TextView(this), LinearLayout.LayoutParams(colW, dp(26)))
        val header = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (h in 0..23) {
            val t = TextView(this).apply {
                text = String.format(Locale.US, "%02d:00", h)
                textSize = 9f; setTextColor(ContextCompat.getColor(this@EpgActivity, R.color.muted2))
                gravity = Gravity.START; setPadding(dp(3), 0, 0, 0)
            }
            // Each hour cell uses the same per-minute scale as the tiles, so the labels sit above
            // the matching airtime.
            header.addView(t, LinearLayout.LayoutParams((60f * pxPerMin).toInt(), dp(26)))
        }
        b.grid.addView(header)

        // channels sorted by name
        val keys = data.keys.sortedWith(compareBy { channels[it]?.name ?: it })
        // Program start and stop are epoch seconds, so the clock is cut down to seconds to compare
        // with them.
        val nowSec = System.currentTimeMillis() / 1000
        var rows = 0

        for (chId in keys) {
            // Any program that overlaps the day is kept, including one that starts before midnight
            // or ends after; a channel with no such program gets no row and is not counted.
            val progs = (data[chId] ?: emptyList()).filter { it.stop > dayStart && it.start < dayEnd }
            if (progs.isEmpty()) continue
            rows++
            val chName = channels[chId]?.name ?: chId

            // name cell
            val nameTv = TextView(this).apply {
                text = chName; textSize = 10.5f; setTextColor(ContextCompat.getColor(this@EpgActivity, R.color.text))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                setPadding(dp(4), 0, dp(4), 0); gravity = Gravity.CENTER_VERTICAL
            }
            // The name cell is as tall as the timeline row (54dp tiles plus 1dp padding above and
            // below, each rounded down on its own), so names stay level with their rows.
            b.names.addView(nameTv, LinearLayout.LayoutParams(colW, dp(54) + 2 * dp(1)))

            // timeline row with program blocks
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(1), 0, dp(1))
            }
            // The cursor marks where the last tile ended, in epoch seconds from midnight, so empty
            // airtime becomes a blank spacer.
            var cursor = dayStart
            for (p in progs) {
                // Times are clipped to the day, so a program from 23:30 to 01:00 draws only its
                // 23:30–24:00 part.
                val s = maxOf(p.start, dayStart); val e = minOf(p.stop, dayEnd)
                if (e <= s) continue
                // A program at 06:00 after an empty night gives a gap of 21600s, or 360 minutes
                // times pxPerMin; overlapping programs give a negative gap and no spacer.
                val gap = (s - cursor)
                if (gap > 0) row.addView(View(this),
                    LinearLayout.LayoutParams((gap / 60f * pxPerMin).toInt(), dp(54)))
                // A 10-minute program would be 15.5dp wide, so it is raised to 46dp; later tiles
                // in the row are pushed right by the added width.
                val widthPx = (((e - s) / 60f) * pxPerMin).toInt().coerceAtLeast(dp(46))
                val tile = TextView(this).apply {
                    text = Instant.ofEpochSecond(s).atZone(zone).format(timeFmt) + " " + p.title
                    textSize = 9.5f; maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(dp(4), dp(3), dp(4), dp(3))
                    setBackgroundResource(R.drawable.bg_epg_program)
                    isFocusable = true; isClickable = true
                    // Marks the program airing now, using the clipped times with the start
                    // included and the end excluded.
                    isSelected = (nowSec in s..<e)
                    setOnClickListener { showProgram(p, chName) }
                    // keep the focused tile scrolled into view
                    setOnFocusChangeListener { v, hasFocus ->
                        if (hasFocus) v.requestRectangleOnScreen(
                            android.graphics.Rect(0, 0, v.width, v.height), true)
                    }
                }
                row.addView(tile, LinearLayout.LayoutParams(widthPx, dp(54)))
                // The cursor takes the clipped end, so the next gap is measured from where this
                // tile's airtime stops.
                cursor = e
            }
            b.grid.addView(row)
        }

        // rows counts only channels that had at least one program on the day.
        b.status.text = "$rows κανάλια · " +
            LocalDate.now(zone).plusDays(offset.toLong()).format(dayFmt)
        // scroll to the current hour on today
        if (offset == 0) {
            // Scrolls to the start of the current hour; at 20:xx that is 1200 minutes, or 1860dp.
            // The post waits for layout so the scroll has room to move.
            val nowH = java.time.LocalTime.now(zone).hour
            b.hscroll.post { b.hscroll.scrollTo(((nowH * 60) * pxPerMin).toInt(), 0) }
        } else b.hscroll.post { b.hscroll.scrollTo(0, 0) }
    }

    // ---- program detail + reminder ----
    private fun showProgram(p: EpgProgram, channelName: String) {
        // The dialog shows unclipped times, so a program that crosses midnight shows its real
        // start and stop.
        val s = Instant.ofEpochSecond(p.start).atZone(zone).format(timeFmt)
        val e = Instant.ofEpochSecond(p.stop).atZone(zone).format(timeFmt)
        val desc = p.description.take(600)
        val msg = buildString {
            append(channelName).append('\n').append(s).append(" – ").append(e)
            // Programs whose source is "fallback" get a marker after their times, flagging the
            // times as estimated.
            if (p.source == "fallback") append("  (εκτίμηση)")
            if (desc.isNotBlank()) { append("\n\n"); append(desc) }
        }
        AlertDialog.Builder(this)
            .setTitle(p.title)
            .setMessage(msg)
            .setPositiveButton(R.string.epg_reminder) { _, _ ->
                if (!canScheduleExact()) {
                    // When exact alarms are not allowed, no reminder is set; this dialog only
                    // leads to the system setting for this package, and the user must tap the
                    // reminder again afterwards.
                    AlertDialog.Builder(this)
                        .setTitle("Ακριβής υπενθύμιση")
                        .setMessage("Για υπενθύμιση ακριβώς 2′ πριν, ενεργοποίησε τις «Ακριβείς υπενθυμίσεις» για το TV2.")
                        .setPositiveButton("Ρυθμίσεις") { _, _ ->
                            try {
                                // startActivity throws when no screen handles the settings action;
                                // the throw is swallowed, so the dialog simply closes.
                                startActivity(Intent(
                                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    android.net.Uri.parse("package:$packageName")))
                            } catch (_: Throwable) {}
                        }
                        .setNegativeButton(R.string.epg_close, null)
                        .show()
                    return@setPositiveButton
                }
                // A false result is reported as the program having already started; on success the
                // toast shows p.start minus 120 seconds, two minutes before airtime.
                val ok = ReminderScheduler.schedule(this, p, channelName)
                if (ok) toast("Υπενθύμιση στις " +
                    Instant.ofEpochSecond(p.start - 120).atZone(zone).format(timeFmt))
                else toast("Το πρόγραμμα έχει ήδη ξεκινήσει")
            }
            .setNegativeButton(R.string.epg_close, null)
            .show()
    }

    private fun canScheduleExact(): Boolean {
        // Below API 31, exact alarms need no special grant.
        if (Build.VERSION.SDK_INT < 31) return true
        // A missing AlarmManager counts as not allowed.
        return getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
    }

    /**
     * The result is rounded down, so at density 1.5 dp(1) is 1px and dp(54) is 81px.
     */
    private fun dp(v: Int) = (v * density).toInt()
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
