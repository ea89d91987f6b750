/*
 * Talks to the JSON backend over blocking HttpURLConnection calls, so callers must run them off
 * the main thread. Each call gets a configured connection from open, checks for a 2xx status,
 * reads the whole body and disconnects in finally. fetchChannels and fetchRadio throw on a non-2xx
 * status or bad JSON. The EPG, now-playing and profile calls swallow every failure and return an
 * empty map, an empty string, null or false. fetchChannels also writes Catalog.updated as a side
 * effect.
 */
package gr.peldero.tv2

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Fetches the channel catalog and related data from the TV2 backend. */
object Api {
    private const val UA = "TV2-Android/1.0"

    // Backend base URL; relative request paths are appended to it.
    @Volatile var base: String = "https://tv.example/tv2"

    /**
     * A path starting with "http" is used as a full URL. Anything else is appended to base, so
     * "/api/channels" becomes base + "/api/channels".
     */
    private fun open(path: String, method: String = "GET"): HttpURLConnection =
        (URL(if (path.startsWith("http")) path else base + path)
            .openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connecting may take up to 8 seconds and each read up to 15 seconds; a timeout
            // surfaces as an exception.
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
        }

    /**
     * Reads the entire response into one string, and use closes the stream afterwards.
     */
    private fun body(c: HttpURLConnection): String =
        c.inputStream.bufferedReader().use { it.readText() }

    fun fetchChannels(): List<Channel> {
        val c = open("/api/channels")
        try {
            // The exception propagates to the caller, but finally still disconnects.
            if (c.responseCode !in 200..299) throw IllegalStateException("HTTP ${c.responseCode}")
            val obj = JSONObject(body(c))
            // A response without a "channels" array yields an empty list rather than an error.
            val arr: JSONArray = obj.optJSONArray("channels") ?: JSONArray()
            val list = ArrayList<Channel>(arr.length())
            for (i in 0 until arr.length()) list.add(parse(arr.getJSONObject(i)))
            // This runs only after every entry has parsed. If any element is not an object,
            // getJSONObject throws first and the previous value stays.
            Catalog.updated = obj.optString("updated", "")
            return list
        } finally {
            c.disconnect()
        }
    }

    /**
     * Every field is optional, with defaults for strings, booleans and height.
     */
    private fun parse(o: JSONObject): Channel {
        val urls = o.optJSONArray("urls")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()
        // A LinkedHashMap keeps headers in the order they appear in the JSON.
        val headers = LinkedHashMap<String, String>()
        o.optJSONObject("headers")?.let { h ->
            for (k in h.keys()) headers[k] = h.optString(k)
        }
        // kind defaults to "hls" when urls is non-empty and to "none" otherwise. external falls
        // back to page, and group to "national".
        return Channel(
            id = o.optString("id"),
            name = o.optString("name"),
            category = o.optString("category"),
            group = o.optString("group", "national"),
            logo = o.optString("logo", ""),
            page = o.optString("page", ""),
            source = o.optString("source", ""),
            kind = o.optString("kind", if (urls.isNotEmpty()) "hls" else "none"),
            urls = urls,
            headers = headers,
            external = o.optString("external", o.optString("page", "")),
            embed = o.optString("embed", ""),
            note = o.optString("note", ""),
            hd = o.optBoolean("hd", false),
            alive = o.optBoolean("alive", false),
            height = o.optInt("height", 0),
        )
    }

    /** Radio backend base, derived from [base]. */
    fun radioBase(): String = base

    /** Fetch the radio catalog (/radio2/api/stations). */
    fun fetchRadio(): List<RadioStation> {
        // radioBase returns an absolute URL, so open uses it unchanged instead of prefixing base
        // again.
        val url = radioBase() + "/radio2/api/stations"
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) throw IllegalStateException("HTTP ${c.responseCode}")
            val obj = JSONObject(body(c))
            val arr = obj.optJSONArray("stations") ?: JSONArray()
            val list = ArrayList<RadioStation>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // area and place both fall back to city. frequency is null when it is absent or
                // JSON null, which lets AaItems omit it.
                list.add(RadioStation(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    area = o.optString("area", o.optString("city", "")),
                    place = o.optString("place", o.optString("city", "")),
                    category = o.optString("category", ""),
                    frequency = if (o.has("frequency") && !o.isNull("frequency"))
                        o.optDouble("frequency") else null,
                    bitrate = o.optInt("bitrate", 0),
                    codec = o.optString("codec", ""),
                    hq = o.optBoolean("hq", false),
                    popular = o.optBoolean("popular", false),
                    logo = o.optString("logo", ""),
                ))
            }
            return list
        } finally {
            c.disconnect()
        }
    }

    /** /api/epg/day?date=… — programmes grouped by channel id, sorted by start. */
    fun fetchEpgDay(date: String): Map<String, List<EpgProgram>> {
        val c = open("/api/epg/day?date=$date")
        // Any exception, including malformed JSON, yields an empty map.
        return try {
            if (c.responseCode !in 200..299) return emptyMap()
            val obj = JSONObject(body(c)).optJSONObject("channels") ?: JSONObject()
            val result = mutableMapOf<String, List<EpgProgram>>()
            // Each key is a channel id. Programmes without a start default to 0 and sort first.
            for (k in obj.keys()) {
                val arr = obj.optJSONArray(k) ?: JSONArray()
                val list = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    EpgProgram(k, o.optString("title", ""),
                               o.optString("description", ""),
                               o.optString("category", ""),
                               o.optString("source", ""),
                               o.optLong("start", 0), o.optLong("stop", 0),
                               o.optString("start_iso", ""), o.optString("stop_iso", ""))
                }.sortedBy { it.start }
                result[k] = list
            }
            result
        } catch (e: Exception) { emptyMap() } finally { c.disconnect() }
    }

    /** /radio2/api/now?channel=<id> — current song title ("" if unknown). */
    fun fetchNowPlaying(id: String): String {
        val c = open(radioBase() + "/radio2/api/now?channel=$id")
        return try {
            // A non-2xx status returns "" directly, and finally still disconnects.
            if (c.responseCode !in 200..299) return ""
            JSONObject(body(c)).optString("title", "")
        } catch (e: Exception) { "" } finally { c.disconnect() }
    }

    /** GET /api/profile/{code} -> {favorites, history, theme}. */
    fun fetchProfile(code: String): JSONObject? {
        // A blank code returns before any connection is opened.
        if (code.isBlank()) return null
        val c = open("/api/profile/$code")
        return try {
            if (c.responseCode !in 200..299) null else JSONObject(body(c))
        } catch (e: Exception) { null } finally { c.disconnect() }
    }

    /** PUT /api/profile/{code} with the current state. */
    fun pushProfile(code: String, favorites: List<String>, history: String, theme: String): Boolean {
        if (code.isBlank()) return false
        val c = open("/api/profile/$code", "PUT")
        return try {
            // doOutput must be set before outputStream is requested, or the body cannot be sent.
            c.doOutput = true
            // history is expected as JSON array text. If it fails to parse, an empty array is sent
            // instead of failing the whole push.
            val body = JSONObject()
                .put("favorites", JSONArray(favorites))
                .put("history", runCatching { JSONArray(history) }.getOrElse { JSONArray() })
                .put("theme", theme).toString()
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // toByteArray encodes as UTF-8, which matches the declared charset.
            c.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode completes the request; only a 2xx status counts as success.
            c.responseCode in 200..299
        } catch (e: Exception) { false } finally { c.disconnect() }
    }
}
