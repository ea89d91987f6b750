/*
 * Keeps the client's saved settings in one private SharedPreferences file, with each property
 * reading or writing a single key and falling back to a default when the key is missing. Favorite
 * sets are read as fresh mutable copies, changed, and written back whole. The watch history is a
 * JSON array string that recordHistory rebuilds each time: it merges in the new entry, drops
 * duplicates, sorts and trims the list.
 */
package gr.peldero.tv2

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persisted client state (server override, access code, favorites, history). */
class Prefs(context: Context) {
    /**
     * Uses the application context, so a Prefs instance does not keep the caller's activity alive.
     */
    private val sp = context.applicationContext.getSharedPreferences("tv2", Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_BASE = "https://tv-relay.example/tv2"
    }

    var baseUrl: String
        get() = sp.getString("base", DEFAULT_BASE) ?: DEFAULT_BASE
        set(v) {
            sp.edit().putString("base", v.trim().trimEnd('/').ifBlank { DEFAULT_BASE }).apply()
        }

    var code: String
        get() = sp.getString("code", "") ?: ""
        set(v) = sp.edit().putString("code", v.trim().uppercase()).apply()

    var radioHq: Boolean
        get() = sp.getBoolean("radio_hq", false)
        set(v) = sp.edit().putBoolean("radio_hq", v).apply()

    /** Id of the last radio station. */
    var radioLast: String
        get() = sp.getString("radio_last", "") ?: ""
        set(v) = sp.edit().putString("radio_last", v).apply()

    fun isRadioFavorite(id: String) = radioFavorites.contains(id)

    fun toggleRadioFavorite(id: String): Boolean {
        val s = radioFavorites
        // Returns true when the id was added and false when it was removed.
        val added = if (s.contains(id)) { s.remove(id); false } else { s.add(id); true }
        sp.edit().putStringSet("radio_favs", s).apply()
        return added
    }
    /**
     * Returns a copy, because the set that getStringSet returns must not be modified.
     */
    private val radioFavorites: MutableSet<String>
        get() = (sp.getStringSet("radio_favs", emptySet()) ?: emptySet()).toMutableSet()

    /** UI theme name; defaults to "dark". */
    var theme: String
        get() = sp.getString("theme", "dark") ?: "dark"
        set(v) = sp.edit().putString("theme", v).apply()

    // ---- favorites ----
    private fun favSet(): MutableSet<String> =
        (sp.getStringSet("favs", emptySet()) ?: emptySet()).toMutableSet()

    var favorites: Set<String>
        get() = favSet()
        set(v) = sp.edit().putStringSet("favs", v).apply()

    fun isFavorite(id: String) = favSet().contains(id)

    fun toggleFavorite(id: String): Boolean {
        val s = favSet()
        val added = if (s.contains(id)) { s.remove(id); false } else { s.add(id); true }
        favorites = s
        return added
    }

    // ---- watch history ([{id,ts}] newest first, max 40) ----
    var history: String
        get() = sp.getString("history", "[]") ?: "[]"
        set(v) = sp.edit().putString("history", v).apply()

    /**
     * Puts the new id first with the current time, then copies in stored entries. It skips entries
     * with an empty id or the same id, and keeps the newest ts when an id appears twice. For
     * example, with stored [{a,5},{b,3},{a,9}], recording c at 100 gives [c@100, a@9, b@3].
     */
    fun recordHistory(id: String) {
        val now = System.currentTimeMillis()
        val m = LinkedHashMap<String, JSONObject>()
        m[id] = JSONObject().put("id", id).put("ts", now)
        try {
            val arr = JSONArray(history)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val cid = o.optString("id")
                if (cid.isEmpty() || cid == id) continue
                val prev = m[cid]
                if (prev == null || o.optLong("ts") > prev.optLong("ts")) m[cid] = o
            }
        } catch (_: Exception) {}
        // Newest entries come first, and the list is capped at 40 entries.
        val sorted = m.values.sortedByDescending { it.optLong("ts") }.take(40)
        val out = JSONArray(); sorted.forEach { out.put(it) }
        history = out.toString()
    }

    fun favoriteIds(): List<String> = favSet().toList()
}
