package gr.peldero.tv2

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private lateinit var backend: TestBackend
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        backend = TestBackend()
        prefs = Prefs(RuntimeEnvironment.getApplication())
        Api.base = backend.base
    }

    @After fun tearDown() = backend.close()

    private fun entry(id: String, ts: Long) = JSONObject().put("id", id).put("ts", ts)
    private fun history(vararg entries: JSONObject) = JSONArray(entries.toList()).toString()
    private fun entries() = JSONArray(prefs.history).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun recordingKeepsOneNewestEntryPerIdAndFortyAtMost() {
        prefs.history = history(*((1..45).map { entry("c$it", it.toLong()) } + entry("c45", 2)).toTypedArray())
        prefs.recordHistory("c3")
        val h = entries()
        assertEquals(40, h.size)
        assertEquals(listOf("c3", "c45", "c44"), h.take(3).map { it.getString("id") })
        assertEquals(45, h[1].getLong("ts"))
        assertEquals(1, h.count { it.getString("id") == "c45" })
        assertFalse(h.any { it.getString("id") == "c1" })
    }

    @Test fun pullMergesNewestEntriesAndAddsRemoteFavorites() {
        val remote = (100..137).map { entry("r$it", it.toLong()) } +
            entry("a", 20) + entry("b", 5).put("from", "remote") + entry("old", 1)
        Api.pushProfile("PULLCODE", listOf("y"), history(*remote.toTypedArray()), "dark")
        prefs.code = "PULLCODE"
        prefs.favorites = setOf("x")
        prefs.history = history(entry("a", 10), entry("b", 5))
        var result: Boolean? = null
        Sync.pull(prefs) { result = it }
        waitFor { result != null }
        assertEquals(true, result)
        assertEquals(setOf("x", "y"), prefs.favorites)
        val h = entries()
        assertEquals(40, h.size)
        assertEquals(20, h.single { it.getString("id") == "a" }.getLong("ts"))
        assertFalse(h.single { it.getString("id") == "b" }.has("from"))
        assertFalse(h.any { it.getString("id") == "old" })
    }

    @Test fun pullWithoutAProfileOrCodeFails() {
        var result: Boolean? = null
        Sync.pull(prefs) { result = it }
        assertEquals(false, result)
        prefs.code = "NOSUCH22"
        result = null
        Sync.pull(prefs) { result = it }
        waitFor { result != null }
        assertEquals(false, result)
    }
}
