/*
 * Robolectric tests of the radio screen. Each test starts a fresh TestBackend, empties the radio
 * and channel catalogs, and binds a Tv2MediaService whose session player the activity drives.
 * launch waits for station rows. text reads views inside the player bar, and sessionUri reads the
 * URI that the service's single session is playing. The tests cover listing, chips and search; the
 * bar's play, HQ, favourite, sleep timer and stop; restoring the last station; and the fallback
 * from a failing stream to the raw source with three retries.
 */
package gr.peldero.tv2

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.media3.common.Player
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class RadioActivityTest {
    private lateinit var backend: TestBackend
    private lateinit var prefs: Prefs
    private lateinit var serviceController: ServiceController<Tv2MediaService>
    /**
     * Read through the controller on each use, so it always follows the controller built in setUp.
     */
    private val service get() = serviceController.get()

    @Before fun setUp() {
        backend = TestBackend()
        Catalog.radio = emptyList()
        Catalog.channels = emptyList()
        prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.baseUrl = backend.base
        // The service is bound before any activity starts, and tearDown destroys it before the
        // backend closes.
        serviceController = bindMediaService()
    }

    @After fun tearDown() {
        serviceController.destroy()
        backend.close()
    }

    private fun launch(): ActivityController<RadioActivity> =
        Robolectric.buildActivity(RadioActivity::class.java).setup().also { c ->
            waitFor { rows(c.get()).isNotEmpty() }
        }

    /** Views of the player bar; the rows hold views with the same ids. */
    private fun text(a: RadioActivity, id: Int) =
        a.findViewById<View>(R.id.player)!!.findViewById<TextView>(id)!!.text.toString()
    private fun click(a: RadioActivity, id: Int) = a.findViewById<View>(id)!!.performClick()
    /**
     * single throws unless the service holds exactly one session.
     */
    private fun sessionUri() = service.sessions.single().player.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test fun listsFiltersAndSearchesStations() {
        val a = launch().get()
        assertEquals("6 σταθμοί", a.findViewById<TextView>(R.id.count)!!.text.toString())
        assertEquals(listOf("Πειραϊκή Εκκλησία", "Μελωδία", "Sfera 102.2", "Ράδιο Εύβοια", "Λιμάνι Web", "Βόρεια Ράδιο"), names(a))
        // The sub line joins frequency, city and format with middle dots.
        assertEquals("91.2 · Πειραιάς · MP3", rows(a)[0].findViewById<TextView>(R.id.sub)!!.text.toString())
        assertEquals("HQ", rows(a)[4].findViewById<TextView>(R.id.quality)!!.text.toString())
        assertEquals("128k", rows(a)[1].findViewById<TextView>(R.id.quality)!!.text.toString())
        clickChip(a, "Δημοφιλείς")
        assertEquals(listOf("Sfera 102.2", "Λιμάνι Web"), names(a))
        clickChip(a, "Συχνότητες")
        assertEquals(5, names(a).size)
        clickChip(a, "Αθήνα & Πειραιάς")
        assertEquals(listOf("Λιμάνι Web"), names(a))
        clickChip(a, "Εκκλησιαστικά")
        assertEquals(listOf("Πειραϊκή Εκκλησία"), names(a))
        clickChip(a, "Όλα")
        // The leading space is trimmed before matching.
        a.findViewById<EditText>(R.id.search)!!.setText(" 99")
        assertEquals(listOf("Μελωδία", "Βόρεια Ράδιο"), names(a))
        // Upper-case input still finds the station.
        a.findViewById<EditText>(R.id.search)!!.setText("ΘΕΣΣΑΛΟΝΊΚΗ")
        assertEquals(listOf("Βόρεια Ράδιο"), names(a))

        // A row rebound to a station without a logo drops the logo still loading for the previous one.
        val adapter = RadioAdapter {}
        // One holder is created and then bound twice, first to sfera and then to north.
        val row = adapter.onCreateViewHolder(FrameLayout(a), 0)
        for (id in listOf("sfera", "north")) {
            adapter.submit(Catalog.radio.filter { it.id == id }, null)
            adapter.onBindViewHolder(row, 0)
        }
        // A second of real time lets any logo load started for sfera finish; the row must still
        // hold no drawable afterwards.
        val until = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > until }
        assertNull(row.logo.drawable)
    }

    @Test fun playPauseHqStarSleepNowPlayingAndStop() {
        val a = launch().get()
        // The bar's controls act only once the activity's controller has connected to the session.
        waitFor { service.sessions.single().connectedControllers.isNotEmpty() }
        rows(a)[3].performClick() // Ράδιο Εύβοια, 128 kbps: std
        waitFor { sessionUri() == "${backend.base}/radio2/std/evia" }
        // The backend must also log the request, so the player really fetched the stream.
        waitFor { backend.requests.contains("GET /radio2/std/evia") }
        assertEquals("Ράδιο Εύβοια", text(a, R.id.name))
        assertEquals("95.5 · Χαλκίδα · 192 kbps", text(a, R.id.meta))
        waitFor { text(a, R.id.song) == "Ευβοϊκός — Χαλκίδα" }
        // The chosen station is saved as the last one.
        assertEquals("evia", prefs.radioLast)

        // HQ moves to the hq path and the meta line shows HQ 320 kbps; the second click turns HQ
        // off again before the next station is chosen.
        click(a, R.id.hq)
        waitFor { sessionUri() == "${backend.base}/radio2/hq/evia" }
        assertEquals("95.5 · Χαλκίδα · HQ 320 kbps", text(a, R.id.meta))
        click(a, R.id.hq)
        rows(a)[2].performClick() // Sfera, 192 kbps: its own stream
        waitFor { sessionUri() == "${backend.base}/radio2/stream/sfera" }

        val player = service.sessions.single().player
        val play = a.findViewById<View>(R.id.play)!!
        // While playing, the play button's description reads radio_stop, so the click pauses.
        waitFor { play.contentDescription == a.getString(R.string.radio_stop) }
        click(a, R.id.play)
        waitFor { !player.playWhenReady }

        click(a, R.id.fav)
        assertEquals("★ Sfera 102.2", ShadowToast.getTextOfLatestToast())
        clickChip(a, "Αγαπημένα")
        assertEquals(listOf("Sfera 102.2"), names(a))

        click(a, R.id.play)
        waitFor { player.playWhenReady }
        click(a, R.id.sleep)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the sleep menu sets 15 minutes. Idling the main looper for 15 minutes fires
        // the timer, which pauses and resets the label.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        assertEquals("15′", text(a, R.id.sleep))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        waitFor { !player.playWhenReady }
        assertEquals("SLEEP", text(a, R.id.sleep))

        click(a, R.id.stop)
        // Stop empties the player's items and hides the bar.
        waitFor { player.mediaItemCount == 0 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.player)!!.visibility)
    }

    @Test fun lastStationIsRestored() {
        // The saved last station is shown in the bar at launch.
        prefs.radioLast = "north"
        val a = launch().get()
        waitFor { text(a, R.id.name) == "Βόρεια Ράδιο" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.player)!!.visibility)
        // The session holds nothing yet, so play starts the restored station at once, not through
        // the retry that follows a failed play (two seconds later).
        waitFor { service.sessions.single().connectedControllers.isNotEmpty() }
        click(a, R.id.play)
        waitFor(timeoutMs = 1_000) { sessionUri() == "${backend.base}/radio2/stream/north" }
    }

    @Test fun aFailedStreamFallsBackToRawThenRetriesThreeTimes() {
        Api.base = backend.base
        // ghost is added with empty address fields, so no source for it plays.
        Catalog.radio = Api.fetchRadio() + RadioStation("ghost", "Φάντασμα", "Άλλη", "", "", null, 128, "MP3", false, false, "")
        val a = launch().get()
        waitFor { service.sessions.single().connectedControllers.isNotEmpty() }
        rows(a).last().performClick()
        // Polling every 200 ms for up to 30 s leaves room for the retries that follow each
        // failure.
        waitFor(30_000, stepMs = 200) { ShadowToast.showedToast("Η ροή δεν είναι διαθέσιμη") }
        assertTrue(ShadowToast.showedToast("Fallback σε πηγή…"))
        // Both the std path and the stream path were requested before usedQuality settled on raw,
        // with three retries.
        assertTrue(backend.requests.contains("GET /radio2/std/ghost"))
        assertTrue(backend.requests.contains("GET /radio2/stream/ghost"))
        assertEquals("raw", a.usedQuality)
        assertEquals(3, a.retries)
    }
}
