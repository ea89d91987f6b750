/*
 * Plays one channel of the shared Catalog at a time, through an ExoPlayer for HLS streams or
 * through a WebView for channels whose kind is "embed". The "id" extra of each incoming intent
 * goes to open, which loads the catalog on a worker thread if it is still empty, then to
 * showOrFinish and show. show stops the previous source, picks a rendition off the main thread and
 * hands it to play. Every player error goes to fallback, which retries once through the backend
 * path, with fellBack guarding the retry. Zaps, favourites and history all pass through show or
 * Prefs, and each change is sent on with Sync.push.
 */
package gr.peldero.tv2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import gr.peldero.tv2.databinding.ActivityPlayerBinding

/** Player for "hls" channels (media3, best rendition) and "embed" channels (WebView). */
class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding
    private lateinit var prefs: Prefs
    /**
     * Shared with the media source factory, so the headers that play sets here apply to the
     * requests of the item that play prepares next.
     */
    private lateinit var http: DefaultHttpDataSource.Factory
    private var player: ExoPlayer? = null
    private var web: WebView? = null
    /**
     * The channel on screen. show sets it before the rendition thread starts, and that thread
     * compares ids with it to drop results that are no longer wanted.
     */
    private var channel: Channel? = null
    // The backend's own path is tried once per channel after the player fails.
    private var fellBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)
        prefs = Prefs(this)
        // Api.base is global and is read by Api calls and by fallback, so it is set from the saved
        // server before the first fetch.
        Api.base = prefs.baseUrl

        // Cross-protocol redirects are allowed so that a redirect between http and https, such as
        // one answering the backend stream path, is followed.
        http = DefaultHttpDataSource.Factory()
            .setUserAgent("TV2-Android/1.0")
            .setAllowCrossProtocolRedirects(true)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build().also { p ->
                p.addListener(object : Player.Listener {
                    // The error itself is not inspected; any failure leads to the same fallback
                    // step.
                    override fun onPlayerError(error: PlaybackException) = fallback()
                })
            }
        // onDestroy unbinds the view before it releases this player.
        b.player.player = player

        b.back.setOnClickListener { finish() }
        b.prev.setOnClickListener { zap(-1) }
        b.next.setOnClickListener { zap(1) }
        // Both buttons do nothing until a channel has been shown.
        b.open.setOnClickListener { channel?.let { openSite(it) } }
        b.fav.setOnClickListener { channel?.let { toggleFavorite(it) } }

        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the channel now shown; the new id then goes
        // through the same path as at creation.
        setIntent(intent)
        open(intent)
    }

    /** Shows the channel named by the "id" extra, loading the catalog first when it is empty. */
    private fun open(intent: Intent) {
        val id = intent.getStringExtra("id")
        if (Catalog.channels.isNotEmpty()) { showOrFinish(id); return }
        // The fetch is network I/O, so it runs on a plain thread. A failure or an empty answer
        // leaves the catalog as it was, and showOrFinish still runs on the UI thread either way.
        Thread {
            runCatching { Api.fetchChannels() }.getOrNull()?.let { if (it.isNotEmpty()) Catalog.channels = it }
            runOnUiThread { showOrFinish(id) }
        }.start()
    }

    private fun showOrFinish(id: String?) {
        // When no channel is found, the no-stream toast is shown and the activity finishes.
        Catalog.byId(id)?.let { show(it); return }
        toast(getString(R.string.no_stream))
        finish()
    }

    private fun show(ch: Channel) {
        channel = ch
        // Reset on every show, so each channel gets its own single fallback attempt, including
        // after a zap.
        fellBack = false
        b.title.text = ch.name
        b.sub.text = ch.category
        updateStar(ch)
        // Stopping the player and dropping any WebView first keeps only one source active,
        // whatever the kind of the next channel.
        player?.stop()
        releaseWeb()
        if (ch.kind == "embed") {
            b.player.visibility = View.GONE
            b.webWrap.visibility = View.VISIBLE
            // JavaScript is on and the gesture requirement is lifted, so embedded media can start
            // without a tap.
            web = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                // A plain WebViewClient makes the WebView load navigations itself rather than
                // handing them to another app.
                webViewClient = WebViewClient()
                loadUrl(ch.embed)
            }
            b.webWrap.addView(web, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            b.webWrap.visibility = View.GONE
            b.player.visibility = View.VISIBLE
            // The rendition is picked off the main thread, since Hd.best reads the master playlist.
            Thread {
                val url = Hd.best(ch)
                // By the time the rendition is known, the user may have zapped on or left.
                // Example: zap to A, then to B; if A's thread ends last, channel.id is B and A's
                // URL is dropped.
                runOnUiThread { if (channel?.id == ch.id && !isDestroyed) play(ch, url) }
            }.start()
        }
        // History is recorded and pushed on every show, for both kinds and for zaps.
        prefs.recordHistory(ch.id)
        Sync.push(prefs)
    }

    private fun play(ch: Channel, url: String) {
        // Returns quietly once onDestroy has released the player.
        val p = player ?: return
        http.setDefaultRequestProperties(ch.headers)
        // The MIME type is forced to HLS, so an address without an .m3u8 suffix, like the backend
        // path used by fallback, is still parsed as a playlist.
        p.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build())
        p.prepare()
        p.play()
    }

    /**
     * The first error switches to Api.base + proxiedPath and sets fellBack. Any later error for
     * the same channel only shows the no-stream toast, so the fallback never loops.
     */
    private fun fallback() {
        val ch = channel ?: return
        if (fellBack) { toast(getString(R.string.no_stream)); return }
        fellBack = true
        play(ch, Api.base + ch.proxiedPath)
    }

    /** Previous (-1) or next (1) playable channel, wrapping round. */
    private fun zap(step: Int) {
        val list = Catalog.playable()
        if (list.isEmpty()) return
        val at = list.indexOfFirst { it.id == channel?.id }
        // indexOfFirst gives -1 when the current channel is not in the list, so step 1 lands on
        // index 0. With 5 channels at index 0, step -1 gives floorMod(-1, 5) = 4, the last; from
        // index 4, step 1 gives 0.
        show(list[Math.floorMod(at + step, list.size)])
    }

    private fun openSite(ch: Channel) {
        // The external link wins; page is used only when external is blank.
        val url = ch.external.ifBlank { ch.page }
        if (url.isBlank()) { toast(getString(R.string.no_stream)); return }
        // runCatching absorbs the exception thrown when no app can handle the link.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun toggleFavorite(ch: Channel) {
        // Prefs.toggleFavorite returns the new state, and that state picks the toast symbol.
        val now = prefs.toggleFavorite(ch.id)
        updateStar(ch)
        toast((if (now) "★ " else "✕ ") + ch.name)
        Sync.push(prefs)
    }

    private fun updateStar(ch: Channel) =
        b.fav.setImageResource(if (prefs.isFavorite(ch.id)) R.drawable.ic_star_filled else R.drawable.ic_star)

    private fun releaseWeb() {
        // The view is detached from its container before it is destroyed.
        web?.let { b.webWrap.removeView(it); it.destroy() }
        web = null
    }

    override fun onDestroy() {
        // If a rendition thread is still running, it finds isDestroyed and skips play.
        b.player.player = null
        player?.release()
        player = null
        releaseWeb()
        super.onDestroy()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
