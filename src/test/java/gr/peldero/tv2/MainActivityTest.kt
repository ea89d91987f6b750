/*
 * Robolectric tests of the channel list screen. Each test runs against a fresh TestBackend whose
 * address is saved as the server in Prefs, with the shared Catalog emptied first. launch waits
 * until the catalog has loaded and the list shows rows. row finds a row by its displayed name, and
 * text reads a view's text. The tests cover the grid and its badges, the filter chips with
 * favourites first, search, focus on a TV, refresh and load errors, starring with a profile push,
 * opening a channel by its kind, and the sync dialog that makes, copies and applies codes and
 * saves a server.
 */
package gr.peldero.tv2

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class MainActivityTest {
    private lateinit var backend: TestBackend
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        backend = TestBackend()
        Catalog.channels = emptyList()
        // Settings written through this Prefs are what the launched activity reads, and the tests
        // rely on that.
        prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.baseUrl = backend.base
    }

    @After fun tearDown() = backend.close()

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
            waitFor { Catalog.channels.isNotEmpty() && rows(c.get()).isNotEmpty() }
        }

    /**
     * first throws when no shown row carries that name.
     */
    private fun row(a: MainActivity, name: String) = rows(a).first { it.findViewById<TextView>(R.id.name)!!.text == name }
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    @Test fun gridShowsTheCatalog() {
        val a = launch().get()
        assertEquals("4 ζωντανά · 8 κανάλια", text(a, R.id.status))
        assertEquals(listOf("ΕΡΤ1", "ΕΡΤ News", "Star Channel", "Sport TV", "Παιδικό Κανάλι", "Κρήτη TV",
            "Κύπρος Ένα", "Μουσικό Κανάλι"), names(a))
        val badge = { name: String -> row(a, name).findViewById<TextView>(R.id.badge)!!.text.toString() }
        // Badges for five channels, each of a different state.
        assertEquals(listOf("LIVE", "OFF", "WEB", "LIVE", "—"),
            listOf("ΕΡΤ1", "Star Channel", "Παιδικό Κανάλι", "Sport TV", "Κύπρος Ένα").map(badge))
        // One channel shows a two-letter initial, while another hides the initial view.
        assertEquals("ΕN", row(a, "ΕΡΤ News").findViewById<TextView>(R.id.initial)!!.text)
        assertEquals(View.GONE, row(a, "ΕΡΤ1").findViewById<TextView>(R.id.initial)!!.visibility)
        // A logo once shown is kept in memory: binding it again shows it at once.
        val logo = row(a, "ΕΡΤ1").findViewById<ImageView>(R.id.logo)!!
        waitFor { logo.drawable != null }
        // The tag carries the logo URL. Since the assert follows with no wait, the second load has
        // to set the drawable synchronously.
        ImageLoader.load(logo.tag as String, logo)
        assertNotNull(logo.drawable)
    }

    @Test fun chipsNarrowTheListWithFavoritesFirst() {
        prefs.favorites = setOf("crete", "star")
        // The oldest history entry, gone, names no channel in the catalog.
        prefs.history = """[{"id":"crete","ts":3},{"id":"ert1","ts":2},{"id":"gone","ts":1}]"""
        val c = launch()
        val a = c.get()
        val chips = a.findViewById<LinearLayout>(R.id.chips)!!
        assertEquals(listOf("Όλα", "Πανελλήνια", "Εθνικά", "Ειδήσεις", "Ψυχαγωγία", "Αθλητικά", "Παιδικά", "Μουσική",
            "Περιφερειακά", "Κύπρος", "Αγαπημένα", "Πρόσφατα"),
            (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        // Favourites lead the All list in catalog order, followed by the other channels.
        assertEquals(listOf("Star Channel", "Κρήτη TV", "ΕΡΤ1"), names(a).take(3))
        clickChip(a, "Πανελλήνια")
        assertEquals(listOf("Star Channel", "ΕΡΤ1", "ΕΡΤ News", "Sport TV", "Παιδικό Κανάλι"), names(a))
        clickChip(a, "Ειδήσεις")
        assertEquals(listOf("ΕΡΤ News"), names(a))
        clickChip(a, "Αγαπημένα")
        assertEquals(listOf("Star Channel", "Κρήτη TV"), names(a))
        clickChip(a, "Πρόσφατα")
        // Recent follows history newest first, by ts, and drops the unknown id gone.
        assertEquals(listOf("Κρήτη TV", "ΕΡΤ1"), names(a))
        // Exactly one chip is selected at a time.
        assertEquals(1, (0 until chips.childCount).count { chips.getChildAt(it).isSelected })

        // Back from the player, the lists follow what was watched, starred and unstarred there.
        c.pause(); prefs.recordHistory("ertnews"); c.resume()
        assertEquals(listOf("ΕΡΤ News", "Κρήτη TV", "ΕΡΤ1"), names(a))
        clickChip(a, "Αγαπημένα")
        c.pause(); prefs.toggleFavorite("crete"); c.resume()
        // Unstarring crete removes it from the favourites view, which stays selected.
        assertEquals(listOf("Star Channel"), names(a))
        clickChip(a, "Όλα")
        c.pause(); prefs.toggleFavorite("ertnews"); c.resume()
        // Starring ertnews puts it ahead of star, again in catalog order.
        assertEquals(listOf("ΕΡΤ News", "Star Channel", "ΕΡΤ1"), names(a).take(3))
    }

    @Test fun searchMatchesNameOrCategoryIgnoringCaseAndSpaces() {
        val a = launch().get()
        val search = a.findViewById<EditText>(R.id.search)!!
        // Surrounding spaces are trimmed and case is ignored.
        search.setText("  STAR ")
        assertEquals(listOf("Star Channel"), names(a))
        // The text matches a category rather than a name.
        search.setText("παιδικά")
        assertEquals(listOf("Παιδικό Κανάλι"), names(a))
        search.setText("xyz")
        assertTrue(names(a).isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty)!!.visibility)
    }

    @Test fun typingOnATvKeepsFocusInTheSearchField() {
        // Declaring the leanback feature makes the device count as a TV.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val a = launch().get()
        val search = a.findViewById<EditText>(R.id.search)!!
        assertTrue(search.requestFocus())
        search.setText("star")
        // One second of main-looper time lets any delayed filtering or focus moves run before
        // focus is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(search.hasFocus())
        assertEquals(listOf("Star Channel"), names(a))
    }

    @Test fun refreshShowsLiveCountThenTheErrorWhenTheServerStops() {
        val a = launch().get()
        a.findViewById<View>(R.id.refresh)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "5 ζωντανά κανάλια" }
        // With the server closed, the next refresh fails and the toast, the empty view and the
        // status all carry error_load.
        backend.close()
        a.findViewById<View>(R.id.refresh)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_load) }
        assertTrue(text(a, R.id.empty).startsWith(a.getString(R.string.error_load)))
        assertEquals(a.getString(R.string.error_load), text(a, R.id.status))

        // A start with the server down keeps the load error when the screen resumes.
        Catalog.channels = emptyList()
        val cold = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { text(cold.get(), R.id.status) == a.getString(R.string.error_load) }
        cold.pause().resume()
        assertEquals(a.getString(R.string.error_load), text(cold.get(), R.id.status))
        assertTrue(text(cold.get(), R.id.empty).startsWith(a.getString(R.string.error_load)))
    }

    @Test fun starTogglesReordersAndPushesTheProfile() {
        val a = launch().get()
        // Starring moves the row to the top, saves the favourite, shows a toast and pushes the
        // profile with a PUT keyed by the sync code.
        row(a, "Κρήτη TV").findViewById<View>(R.id.star)!!.performClick()
        assertEquals("Κρήτη TV", names(a).first())
        assertTrue(prefs.isFavorite("crete"))
        assertEquals("★ Κρήτη TV", ShadowToast.getTextOfLatestToast())
        waitFor { backend.requests.contains("PUT /api/profile/${prefs.code}") }
        val remote = Api.fetchProfile(prefs.code)!!
        // The profile read back from the server lists crete as its first favourite.
        assertEquals("crete", remote.getJSONArray("favorites").getString(0))
        row(a, "Κρήτη TV").findViewById<View>(R.id.star)!!.performClick()
        assertEquals("ΕΡΤ1", names(a).first())
        assertFalse(prefs.isFavorite("crete"))
    }

    @Test fun openingAChannelFollowsItsKind() {
        val a = launch().get()
        // A web channel opens its page in a browser, one channel answers with its own message, one
        // without a stream shows no_stream, and an HLS channel starts PlayerActivity with its id.
        row(a, "Παιδικό Κανάλι").performClick()
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://kids.example/live", web.dataString)
        row(a, "Κύπρος Ένα").performClick()
        assertEquals("Διαθέσιμο μόνο από την Κύπρο", ShadowToast.getTextOfLatestToast())
        row(a, "Μουσικό Κανάλι").performClick()
        assertEquals(a.getString(R.string.no_stream), ShadowToast.getTextOfLatestToast())
        row(a, "ΕΡΤ1").performClick()
        val player = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertEquals("ert1", player.getStringExtra("id"))
    }

    private fun putProfile(code: String, favorites: List<String>, history: String) {
        // Api.base is set directly, since no activity has been launched yet to set it from Prefs.
        Api.base = backend.base
        assertTrue(Api.pushProfile(code, favorites, history, "dark"))
    }

    @Test fun savedCodePullsFavoritesAndHistoryAtStart() {
        // At start, the saved code pulls this remote profile. Favourites are taken over, and the
        // histories merge by ts: local ert1 (9) comes ahead of remote crete (5).
        putProfile("SYNCAB23", listOf("star"), """[{"id":"crete","ts":5}]""")
        prefs.code = "SYNCAB23"
        prefs.history = """[{"id":"ert1","ts":9}]"""
        val a = launch().get()
        waitFor { prefs.isFavorite("star") }
        assertEquals(listOf("ert1", "crete"), JSONArray(prefs.history).let { h -> (0 until h.length()).map { h.getJSONObject(it).getString("id") } })
        waitFor { names(a).first() == "Star Channel" }
    }

    private fun openSync(a: MainActivity): AlertDialog {
        a.findViewById<View>(R.id.sync)!!.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test fun syncDialogCopiesMakesAppliesAndSavesServer() {
        val a = launch().get()
        var d = openSync(a)
        // newCode makes a ten-character code with no I, O, 0 or 1, stores it, shows it and pushes
        // it.
        d.findViewById<Button>(R.id.newCode)!!.performClick()
        val code = prefs.code
        assertTrue(Regex("^[A-HJ-NP-Z2-9]{10}$").matches(code))
        assertEquals(code, d.findViewById<EditText>(R.id.code)!!.text.toString())
        waitFor { backend.requests.contains("PUT /api/profile/$code") }
        d.findViewById<Button>(R.id.copy)!!.performClick()
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text.toString())

        putProfile("REMOTE22", listOf("sport"), "[]")
        // The code is typed in lower case and stored upper-cased: remote22 applies REMOTE22 and
        // pulls its favourite sport.
        d.findViewById<EditText>(R.id.code)!!.setText("remote22")
        d.findViewById<Button>(R.id.apply)!!.performClick()
        waitFor { d.findViewById<TextView>(R.id.state)!!.text == "Συγχρονίστηκε ✓" }
        assertEquals("REMOTE22", prefs.code)
        assertTrue(prefs.isFavorite("sport"))

        // A second backend checks the server field. The trailing slash and space are trimmed, the
        // channels are fetched from the new address, and the dialog closes.
        TestBackend().use { other ->
            d.findViewById<EditText>(R.id.server)!!.setText(other.base + "/ ")
            d.findViewById<Button>(R.id.saveServer)!!.performClick()
            assertEquals(other.base, prefs.baseUrl)
            waitFor { other.requests.contains("GET /api/channels") && ShadowToast.getTextOfLatestToast() == "5 ζωντανά κανάλια" }
            assertFalse(d.isShowing)
        }
    }

    @Test fun syncCodeCheckRefusesBadCodes() {
        val a = launch().get()
        val d = openSync(a)
        // Lengths 5, 6 with a 0, and 13, plus a code with a hyphen: each is refused with sync_bad
        // and no code is stored.
        for (bad in listOf("ABC23", "ABCDE0", "ABCDEFGHJKLMN", "ABC-23")) {
            d.findViewById<EditText>(R.id.code)!!.setText(bad)
            d.findViewById<Button>(R.id.apply)!!.performClick()
            assertEquals(a.getString(R.string.sync_bad), ShadowToast.getTextOfLatestToast())
            assertEquals("", prefs.code)
        }
    }
}
