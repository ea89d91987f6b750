/*
 * Synchronizes the favorites and viewing history in Prefs with a remote profile keyed by the
 * stored code. pull fetches on a background thread, adds the remote favorites to the local ones,
 * merges the histories, and posts the result to the main thread. push first creates a code if none
 * is stored, then uploads favorites, history and theme on a background thread. Both calls swallow
 * failures.
 */
package gr.peldero.tv2

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/** Mirrors favorites and history against the remote profile. */
object Sync {
    /**
     * Lets onDone run on the UI thread even though the work runs on a worker thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun pull(prefs: Prefs, onDone: (Boolean) -> Unit = {}) {
        val code = prefs.code
        // With no code there is no profile to fetch, so the callback fires at once on the caller's
        // thread.
        if (code.isBlank()) {
            onDone(false)
            return
        }
        Thread {
            // An exception or a null profile both give false.
            val ok = runCatching {
                Api.fetchProfile(code)?.let { remote ->
                    val favorites = prefs.favorites.toMutableSet()
                    remote.optJSONArray("favorites")?.let { array ->
                        for (i in 0 until array.length()) {
                            // Remote favorites are only added and never removed, so favorites that
                            // exist only locally survive.
                            array.optString(i).takeIf { it.isNotBlank() }?.let { favorites.add(it) }
                        }
                    }
                    prefs.favorites = favorites
                    prefs.history = mergeHistory(prefs.history, remote.optString("history", "[]"))
                    true
                } ?: false
            }.getOrDefault(false)
            main.post { onDone(ok) }
        }.start()
    }

    fun push(prefs: Prefs) {
        if (prefs.code.isBlank()) prefs.code = newCode()
        val code = prefs.code
        // These values are read on the caller's thread before the upload thread starts, so the
        // upload uses one snapshot.
        val favorites = prefs.favoriteIds()
        val history = prefs.history
        val theme = prefs.theme
        Thread {
            runCatching { Api.pushProfile(code, favorites, history, theme) }
        }.start()
    }

    fun newCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom().asKotlinRandom()
        // Draws 10 characters from a 32-symbol alphabet, so there are 32^10 possible codes.
        return (1..10).map { chars.random(random) }.joinToString("")
    }

    /** Keeps the newest entry per id from both lists, then the 40 most recent overall. */
    private fun mergeHistory(local: String, remote: String): String {
        val byId = linkedMapOf<String, JSONObject>()
        fun add(json: String) {
            // Malformed JSON stops the read, but entries already added stay.
            runCatching {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optString("id")
                    if (id.isBlank()) continue
                    val prev = byId[id]
                    // A missing ts counts as 0. On a tie the earlier entry stays, so local beats
                    // remote: local A ts 5 and remote A ts 5 keep the local A.
                    if (prev == null || obj.optLong("ts") > prev.optLong("ts")) byId[id] = obj
                }
            }
        }
        add(local)
        add(remote)
        val out = JSONArray()
        byId.values.sortedByDescending { it.optLong("ts") }.take(40).forEach { out.put(it) }
        return out.toString()
    }
}
