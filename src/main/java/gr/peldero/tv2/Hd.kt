/*
 * Turns a channel's first URL into the URL to play: best() downloads the playlist through fetch(),
 * scans its lines and records the pick in a thread-safe map keyed by URL and height limit. Any
 * exception falls back to the first URL without caching, so later calls retry.
 */
package gr.peldero.tv2

import android.util.Log
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

// Best-quality rendition picker: fetch the master .m3u8, choose the LARGEST video
// variant that does NOT exceed maxHeight (default 1080p = Full HD) and return that
// variant URL. Cached per stream. Single-rendition lists are returned unchanged.
object Hd {
    private const val TAG = "TV2HD"
    private val cache = ConcurrentHashMap<String, String>()

    fun best(ch: Channel, maxHeight: Int = 1080): String {
        // No URLs gives an empty string; a blank first URL comes back unfetched and uncached.
        val master = ch.urls.firstOrNull() ?: return ""
        if (master.isBlank()) return master
        val key = "$master|$maxHeight"
        cache[key]?.let { return it }
        return try {
            val body = fetch(master, ch.headers)
            if (!body.contains("#EXT-X-STREAM-INF")) { // already a media playlist
                cache[key] = master
                Log.i(TAG, "${ch.id}: single rendition")
                return master
            }
            var bestUrl = master
            var bestH = 0
            // Height from the latest stream-info tag, waiting for the URI line after it; zero
            // means no RESOLUTION.
            var pendingH = 0
            for (raw in body.lineSequence()) {
                val line = raw.trim()
                when {
                    line.startsWith("#EXT-X-STREAM-INF") -> {
                        pendingH = Regex("RESOLUTION=\\d+x(\\d+)").find(line)?.groupValues?.get(1)
                            ?.toIntOrNull() ?: 0
                    }
                    line.isNotEmpty() && !line.startsWith("#") -> {
                        val h = pendingH
                        pendingH = 0
                        // Example: variants at 720, 1080 and 2160 with limit 1080 pick 1080; ties
                        // keep the first. With none eligible, the master is cached.
                        if (h > 0 && h <= maxHeight && h > bestH) {
                            bestH = h
                            // Relative paths resolve against the master; on a parse error the raw
                            // line is kept.
                            bestUrl = runCatching { URI(master).resolve(line).toString() }
                                .getOrElse { line }
                        }
                    }
                }
            }
            cache[key] = bestUrl
            Log.i(TAG, "${ch.id}: chosen ${bestH}p")
            bestUrl
        } catch (e: Exception) {
            Log.w(TAG, "${ch.id}: fallback master (${e.message})")
            master
        }
    }

    private fun fetch(url: String, headers: Map<String, String>): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 7000
        c.readTimeout = 9000
        c.setRequestProperty("User-Agent", "TV2-Android/1.0")
        // Channel headers go on last, so they can replace the default User-Agent.
        for ((k, v) in headers) c.setRequestProperty(k, v)
        return try {
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
