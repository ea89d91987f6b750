/*
 * Shows a filterable, searchable list of radio stations and drives their playback through a
 * MediaController that connects asynchronously to Tv2MediaService. The station list comes from
 * Catalog.radio or from a background Api.fetchRadio call. Every change of chip filter, search text
 * or loaded data goes through render(), which rebuilds the adapter's list and the player bar.
 * play() picks a quality (hq, std or raw), builds a MediaItem with metadata and hands it to the
 * controller, or queues the station in pending if the controller is not yet connected. One
 * main-thread Handler carries the retry delays, the now-playing poll and the sleep timer, and
 * onDestroy clears all of them.
 */
package gr.peldero.tv2

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager

import gr.peldero.tv2.databinding.ActivityRadioBinding

import java.util.Locale

/**
 * Ραδιόφωνο.
 * Το playback τρέχει στο Tv2MediaService μέσω MediaController. Το retry/fallback γίνεται
 * μόνο όταν σκάει ή τελειώνει το stream.
 */
class RadioActivity : AppCompatActivity() {

    lateinit var binding: ActivityRadioBinding
    private lateinit var prefs: Prefs
    /**
     * Null until the async build in connect() completes, and null again after onDestroy, so every
     * use goes through a null check.
     */
    private var controller: MediaController? = null

    private val adapter = RadioAdapter { play(it) }
    /**
     * The station shown in the player bar, where null hides the bar; delayed retries and the
     * now-playing poll compare their station id against it to drop stale work.
     */
    var current: RadioStation? = null
    private var stations: List<RadioStation> = emptyList()
    /**
     * Reset when playback actually starts or the user stops, so at most three delayed retries run
     * between successful starts.
     */
    var retries = 0
    /**
     * The quality ("hq", "std" or "raw") of the last item given to the controller; onPlayerError
     * uses it to choose between a raw fallback and a plain retry.
     */
    var usedQuality = "raw"
    /**
     * Holds one of chipLabels; filtered() matches these exact strings, and Όλα has no branch
     * there, so it applies no filter.
     */
    private var filter = "Όλα"
    private var query = ""
    /**
     * Shared by retries, polling and the sleep timer, so a single removeCallbacksAndMessages(null)
     * in onDestroy cancels all of them.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Station requested before the controller connected; connect() plays it once the controller is
     * ready.
     */
    private var pending: RadioStation? = null
    private var sleepRunnable: Runnable? = null
    /** Set by the stop button, after which render() no longer restores a station. */
    private var stopped = false
    private var nowRunnable: Runnable? = null

    /**
     * Sort rank of areas in filtered(); areas not in this list sort after these with rank 99.
     */
    private val areaOrder = listOf(
        "Αττική",
        "Εύβοια",
        "Αθήνα & Πειραιάς",
        "Λοιπή Ελλάδα",
    )

    /**
     * Chip texts double as filter keys; the area labels must equal RadioStation.area values
     * exactly for the area filter to match.
     */
    private val chipLabels = listOf(
        "Όλα",
        "Δημοφιλείς",
        "Συχνότητες",
        "Αττική",
        "Εύβοια",
        "Αθήνα & Πειραιάς",
        "Λοιπή Ελλάδα",
        "Εκκλησιαστικά",
        "Αγαπημένα",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRadioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)
        // Set before any Api call below, since load() and later play() both go through Api.
        Api.base = prefs.baseUrl
        ImageLoader.init(applicationContext)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        binding.back.setOnClickListener { finish() }
        binding.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit re-runs render(), so the list follows each keystroke.
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString().orEmpty()
                render()
            }
        })

        binding.play.setOnClickListener {
            val c = controller ?: return@setOnClickListener
            // A station restored into the bar is not in the session yet, so it is started anew.
            if (c.isPlaying) c.pause() else if (c.currentMediaItem == null) current?.let { play(it) } else c.play()
        }
        binding.stop.setOnClickListener { stopPlayback() }
        binding.hq.setOnClickListener {
            // Toggling HQ restarts the current station so the new quality takes effect; with no
            // station, updatePlayer() just keeps the bar hidden.
            prefs.radioHq = !prefs.radioHq
            current?.let { play(it) } ?: updatePlayer()
        }
        binding.fav.setOnClickListener {
            val station = current ?: return@setOnClickListener
            // toggleRadioFavorite returns the new state, which picks the ★ or ✕ toast prefix.
            val fav = prefs.toggleRadioFavorite(station.id)
            toast((if (fav) "★ " else "✕ ") + station.name)
            updatePlayer()
        }
        binding.sleep.setOnClickListener { showSleepMenu() }

        // Chips are drawn first and load() may render from the cache at once; connect() completes
        // later, then plays any pending station and renders again.
        buildChips()
        load()
        connect()
        // From API 33 notifications need a runtime grant, so the permission is requested on each
        // creation while it is missing.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10)
        }
    }

    private fun connect() {
        val token = SessionToken(this, ComponentName(this, Tv2MediaService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // The listener runs on the main executor, so the field and view updates inside it need no
        // thread switch.
        future.addListener({
            try {
                val c = future.get()
                // Built after onDestroy: released at once, as onDestroy found nothing to release.
                if (isDestroyed) { c.release(); return@addListener }
                c.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        updatePlayIcon()
                        // For a live stream, STATE_ENDED is treated like a dropped connection and
                        // sent to retry().
                        if (playbackState == Player.STATE_ENDED) retry(current)
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (isPlaying) retries = 0
                        updatePlayIcon()
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        val station = current ?: return
                        // A failed hq or std stream falls back to raw at once without using a
                        // retry; a failed raw stream goes through the limited, delayed retry.
                        if (usedQuality != "raw") {
                            toast("Fallback σε πηγή…")
                            play(station, forceRaw = true)
                        } else {
                            retry(station)
                        }
                    }
                })
                controller = c
                // Plays the station queued while disconnected, then renders so that current can be
                // restored from the controller's media item.
                pending?.let { pending = null; play(it) }
                render()
            } catch (e: Exception) {
                // A failed future.get() leaves controller null, so later play() calls keep queuing
                // into pending.
                toast("Media session: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Uses the Catalog.radio cache when it is filled; otherwise fetches on a worker thread, turns
     * any exception into an empty list and caches only a non-empty result, so a failed fetch runs
     * again on the next load.
     */
    private fun load() {
        if (Catalog.radio.isNotEmpty()) {
            stations = Catalog.radio
            render()
            return
        }
        Thread {
            val list = runCatching { Api.fetchRadio() }.getOrElse { emptyList() }
            if (list.isNotEmpty()) Catalog.radio = list
            runOnUiThread {
                stations = list
                if (list.isEmpty()) {
                    toast("Ο κατάλογος δεν φόρτωσε")
                } else {
                    render()
                }
            }
        }.start()
    }

    /**
     * Rebuilds every chip on each selection, so isSelected and the text colour always follow
     * filter.
     */
    private fun buildChips() {
        binding.chips.removeAllViews()
        for (label in chipLabels) {
            val chip = TextView(this).apply {
                text = label
                textSize = 12.5f
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(7), dp(12), dp(7))
                isSelected = label == filter
                // Reads the isSelected value set just above.
                setTextColor(ContextCompat.getColor(this@RadioActivity, if (isSelected) R.color.accent else R.color.text))
                setBackgroundResource(R.drawable.bg_chip)
                setOnClickListener {
                    filter = label
                    buildChips()
                    render()
                }
            }
            binding.chips.addView(
                chip,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp(6)
                },
            )
        }
    }

    private fun filtered(): List<RadioStation> {
        var out = stations
        when (filter) {
            "Δημοφιλείς" -> out = out.filter { it.popular }
            "Αγαπημένα" -> out = out.filter { prefs.isRadioFavorite(it.id) }
            "Αττική", "Εύβοια", "Αθήνα & Πειραιάς", "Λοιπή Ελλάδα" -> out = out.filter { it.area == filter }
            "Συχνότητες" -> out = out.filter { it.frequency != null }
            "Εκκλησιαστικά" -> out = out.filter { it.category == "Εκκλησιαστικά" }
        }
        // The query is trimmed and lowercased once; an empty query skips text matching entirely.
        val q = query.trim().lowercase(Locale.getDefault())
        if (q.isNotEmpty()) {
            out = out.filter {
                it.name.lowercase(Locale.getDefault()).contains(q) ||
                    it.place.lowercase(Locale.getDefault()).contains(q) ||
                    it.category.lowercase(Locale.getDefault()).contains(q) ||
                    (it.frequency?.let { f -> "%.1f".format(Locale.US, f).contains(q) } ?: false)
            }
        }
        // Sorts by area rank (unlisted areas get 99), then by frequency (missing gets 999.0, so
        // such stations come last within their area), then by name. Example: Αττική at 88.0, then
        // Αττική without a frequency, then any Εύβοια station.
        return out.sortedWith(
            compareBy<RadioStation>(
                { station -> areaOrder.indexOf(station.area).takeIf { it >= 0 } ?: 99 },
                { station -> station.frequency ?: 999.0 },
                { station -> station.name },
            )
        )
    }

    private fun render() {
        val list = filtered()
        binding.count.text = "${list.size} σταθμοί"
        adapter.submit(list, current?.id)

        // With no station chosen and none stopped, restores one from the controller's media id
        // (with the radio: prefix that play() adds removed), or else from the saved radioLast id;
        // if neither matches a loaded station, current stays null.
        if (current == null && !stopped) {
            val mediaId = controller?.currentMediaItem?.mediaId?.removePrefix("radio:")
            val id = mediaId ?: prefs.radioLast.takeIf { it.isNotBlank() }
            if (id != null) current = stations.find { it.id == id }
        }
        updatePlayer()
    }

    /**
     * The HQ preference overrides everything; otherwise 192 kbps or more plays raw and lower
     * bitrates play std. Example: 256 → raw, 128 → std.
     */
    private fun qualityFor(st: RadioStation): String = when {
        prefs.radioHq -> "hq"
        st.bitrate >= 192 -> "raw"
        else -> "std"
    }

    /**
     * Any value other than hq or std, including raw, maps to the /radio2/stream path.
     */
    private fun uriFor(st: RadioStation, q: String): String {
        val base = Api.radioBase()
        return when (q) {
            "hq" -> "$base/radio2/hq/${st.id}"
            "std" -> "$base/radio2/std/${st.id}"
            else -> "$base/radio2/stream/${st.id}"
        }
    }

    /**
     * The raw label shows the station's own bitrate.
     */
    private fun qualityLabel(st: RadioStation, q: String): String = when (q) {
        "hq" -> "HQ 320 kbps"
        "std" -> "192 kbps"
        else -> "${st.bitrate} kbps"
    }

    fun play(st: RadioStation, forceRaw: Boolean = false) {
        // current and usedQuality are set before the controller check, so even a queued station
        // already drives the bar and the error handling.
        current = st
        val q = if (forceRaw) "raw" else qualityFor(st)
        usedQuality = q
        val c = controller
        // Only the most recently queued station is kept.
        if (c == null) {
            pending = st
            toast("Σύνδεση με media session…")
            return
        }

        val where = st.place.ifBlank { st.area }
        val logo = st.logo.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        val meta = MediaMetadata.Builder()
            .setTitle(st.name)
            .setArtist("$where · ${qualityLabel(st, q)}")
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .apply { logo?.let { setArtworkUri(it) } }
            .build()
        // Μόνο η raw ροή κρατά τον codec του σταθμού· οι /radio2/hq και /radio2/std
        // δηλώνονται ως MP3.
        val mime = if (q == "raw" && st.codec == "AAC") MimeTypes.AUDIO_AAC else MimeTypes.AUDIO_MPEG
        // render() relies on the radio: prefix of this media id to find the station again.
        val item = MediaItem.Builder()
            .setMediaId("radio:${st.id}")
            .setUri(uriFor(st, q))
            .setMimeType(mime)
            .setMediaMetadata(meta)
            .build()
        // Replacing the item and then calling prepare and play restarts the stream, even if the
        // same station is already playing.
        c.setMediaItem(item)
        c.prepare()
        c.play()

        prefs.radioLast = st.id
        updatePlayer()
        // Resubmits the list so the new station is marked in it.
        adapter.submit(filtered(), st.id)
        startNowPolling(st)
    }

    private fun updatePlayer() {
        val st = current
        if (st == null) {
            binding.player.visibility = View.GONE
            return
        }
        binding.player.visibility = View.VISIBLE
        binding.name.text = st.name
        val freq = st.frequency?.let { String.format(Locale.US, "%.1f", it) }
        // listOfNotNull drops a missing frequency, giving e.g. "99.5 · place · 192 kbps" or "place
        // · 128 kbps".
        binding.meta.text = listOfNotNull(freq, st.place.ifBlank { st.area }, qualityLabel(st, usedQuality))
            .joinToString(" · ")
        // A blank logo clears the art and its pending download too.
        ImageLoader.load(st.logo, binding.art)

        val isFav = prefs.isRadioFavorite(st.id)
        binding.fav.setImageResource(if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star)
        binding.fav.setColorFilter(ContextCompat.getColor(this, if (isFav) R.color.accent else R.color.muted))
        binding.hq.isSelected = prefs.radioHq
        binding.hq.setTextColor(ContextCompat.getColor(this, if (prefs.radioHq) R.color.accent else R.color.muted))
        updatePlayIcon()
    }

    fun updatePlayIcon() {
        // A missing controller counts as not playing.
        val playing = controller?.isPlaying == true
        binding.play.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        binding.play.contentDescription = getString(if (playing) R.string.radio_stop else R.string.radio_play)
    }

    /**
     * Ignores calls for a station that is no longer current, and stops with a toast after three
     * retries. Otherwise it replays raw after 2 s, checking the id again because the user may
     * switch stations during the delay.
     */
    fun retry(st: RadioStation?) {
        if (st == null) return
        if (current?.id != st.id) return
        if (retries >= 3) {
            toast("Η ροή δεν είναι διαθέσιμη")
            return
        }
        retries++
        handler.postDelayed({
            if (current?.id == st.id) play(st, forceRaw = true)
        }, 2_000L)
    }

    private fun stopPlayback() {
        controller?.stop()
        controller?.clearMediaItems()
        current = null
        stopped = true
        retries = 0
        stopNowPolling()
        binding.player.visibility = View.GONE
        adapter.submit(filtered(), null)
    }

    private fun stopNowPolling() {
        // Also hides and clears the song line, so old text never shows for a new station.
        nowRunnable?.let { handler.removeCallbacks(it) }
        nowRunnable = null
        binding.song.visibility = View.GONE
        binding.song.text = ""
    }

    /**
     * Each tick fetches on a new thread and shows the result only if st is still current; a
     * failure becomes an empty line, which hides the view. The next tick is posted 15 s later
     * whatever the fetch takes.
     */
    private fun startNowPolling(st: RadioStation) {
        stopNowPolling()
        val run = object : Runnable {
            override fun run() {
                Thread {
                    val line = runCatching { Api.fetchNowPlaying(st.id) }.getOrDefault("")
                    runOnUiThread {
                        if (current?.id == st.id) {
                            binding.song.text = line
                            binding.song.visibility = if (line.isBlank()) View.GONE else View.VISIBLE
                        }
                    }
                }.start()
                handler.postDelayed(this, 15_000L)
            }
        }
        nowRunnable = run
        // The first fetch runs right away.
        handler.post(run)
    }

    private fun showSleepMenu() {
        val menu = PopupMenu(this, binding.sleep)
        menu.menu.add("Sleep off")
        menu.menu.add("15 λεπτά")
        menu.menu.add("30 λεπτά")
        menu.menu.add("60 λεπτά")
        menu.setOnMenuItemClickListener { item ->
            sleepRunnable?.let { handler.removeCallbacks(it) }
            sleepRunnable = null
            binding.sleep.text = "SLEEP"
            when (item.title.toString()) {
                "15 λεπτά" -> scheduleSleep(15)
                "30 λεπτά" -> scheduleSleep(30)
                "60 λεπτά" -> scheduleSleep(60)
                else -> toast("Sleep timer off")
            }
            true
        }
        menu.show()
    }

    /**
     * The delay is minutes × 60 000 ms, e.g. 15 → 900 000; when it fires the player only pauses
     * and the item stays loaded.
     */
    private fun scheduleSleep(minutes: Int) {
        val r = Runnable {
            controller?.pause()
            toast("Sleep timer: παύση")
            binding.sleep.text = "SLEEP"
        }
        sleepRunnable = r
        handler.postDelayed(r, minutes * 60_000L)
        binding.sleep.text = "${minutes}′"
        toast("Sleep timer: ${minutes}′")
    }

    override fun onDestroy() {
        // Cancels pending retries, polls and the sleep timer before the controller is released.
        handler.removeCallbacksAndMessages(null)
        stopNowPolling()
        controller?.release()
        controller = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
