/*
 * Robolectric tests of PlayerActivity against a fresh TestBackend. Before each test the catalog is
 * emptied and the server saved in Prefs, so every launch loads the catalog itself first. Helpers
 * read the title, the PlayerView's player and the URI of its current item. The tests follow a
 * channel from loading through zapping, starring and opening its site; the single fallback to the
 * backend stream path; and a switch of channel through a new intent.
 */
package gr.peldero.tv2

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private lateinit var backend: TestBackend

    @Before fun setUp() {
        backend = TestBackend()
        Catalog.channels = emptyList()
        Prefs(RuntimeEnvironment.getApplication()).baseUrl = backend.base
    }

    @After fun tearDown() = backend.close()

    private fun open(id: String) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("id", id)).setup().get()

    private fun title(a: PlayerActivity) = a.findViewById<TextView>(R.id.title)!!.text.toString()
    private fun player(a: PlayerActivity) = a.findViewById<PlayerView>(R.id.player)!!.player!!
    /**
     * Stays null until play has set a media item.
     */
    private fun playing(a: PlayerActivity) = player(a).currentMediaItem?.localConfiguration?.uri?.toString()
    private fun toasts() = ShadowToast.shownToastCount()

    @Test fun watchesZapsAndRecordsHistory() {
        // Opened from a reminder: the catalog is empty and is loaded first.
        val a = open("ert1")
        // playing turns non-null only after the Hd.best thread and play have both run.
        waitFor { playing(a) != null }
        assertEquals("ΕΡΤ1", title(a))
        assertEquals("Εθνικά", a.findViewById<TextView>(R.id.sub)!!.text.toString())
        assertEquals("${backend.base}/hls/ert1/1080/index.m3u8", playing(a))
        waitFor { player(a).playbackState == Player.STATE_READY }
        // Segment requests show that the stream was actually loaded, not just selected.
        assertTrue(backend.requests.any { it.matches(Regex("GET /hls/ert1/seg-\\d+\\.ts")) })
        // No toast means no failure reached the no-stream step.
        assertEquals(0, toasts())

        // prev from ert1, the first playable channel, wraps to the last.
        a.findViewById<View>(R.id.prev)!!.performClick()
        assertEquals("Κρήτη TV", title(a))
        a.findViewById<View>(R.id.next)!!.performClick()
        a.findViewById<View>(R.id.next)!!.performClick()
        a.findViewById<View>(R.id.next)!!.performClick()
        // Four steps on from crete pass ert1, ertnews and star and land on the embed channel
        // sport, which shows in a WebView while the player is hidden.
        a.findViewById<View>(R.id.next)!!.performClick()
        assertEquals("Sport TV", title(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.player)!!.visibility)
        val web = a.findViewById<FrameLayout>(R.id.webWrap)!!.getChildAt(0) as WebView
        assertEquals("${backend.base}/embed/sport", shadowOf(web).lastLoadedUrl)

        a.findViewById<View>(R.id.fav)!!.performClick()
        assertTrue(Prefs(a).isFavorite("sport"))
        a.findViewById<View>(R.id.open)!!.performClick()
        assertEquals("https://sport.example/", shadowOf(a).nextStartedActivity.dataString)

        // The history now leads MainActivity's "Πρόσφατα" chip.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { (main.findViewById<LinearLayout>(R.id.chips)!!.childCount) > 0 }
        clickChip(main, "Πρόσφατα")
        // Newest first. ert1 was shown twice but appears once, at its earlier place behind the
        // later shows.
        assertEquals(listOf("Sport TV", "Star Channel", "ΕΡΤ News", "ΕΡΤ1", "Κρήτη TV"), names(main))
    }

    @Test fun aFailedStreamFallsBackToTheBackendPathOnce() {
        Api.base = backend.base
        // star's only URL points at a missing playlist; the copy with id none gives a channel
        // whose backend path fails as well.
        val star = Api.fetchChannels().single { it.id == "star" }.copy(urls = listOf(backend.base + "/hls/none/x.m3u8"))
        Catalog.channels = listOf(star, star.copy(id = "none"))
        // The first failure moves to /stream/star, which plays.
        val a = open("star")
        // The player retries a failed load three times, a second more each time, before it falls back.
        waitFor(timeoutMs = 30_000) { playing(a) == "${backend.base}/stream/star" }
        waitFor { player(a).playbackState == Player.STATE_READY }
        // The master's relative variants resolve against the address that /stream/star redirects to.
        assertTrue(backend.requests.any { it.matches(Regex("GET /hls/star/\\d+/index\\.m3u8")) })
        assertEquals(0, toasts())

        // A channel that the backend has no stream for either ends in one toast.
        a.findViewById<View>(R.id.next)!!.performClick()
        waitFor(timeoutMs = 30_000) { toasts() == 1 }
        assertEquals("${backend.base}/stream/none", playing(a))
        assertEquals(a.getString(R.string.no_stream), ShadowToast.getTextOfLatestToast())
        // Idling further shows that no second toast follows.
        idle()
        assertEquals(1, toasts())
    }

    @Test fun newIntentSwitchesChannel() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("id", "ert1")).setup()
        waitFor { title(controller.get()) == "ΕΡΤ1" }
        // The new intent names no component; only its id extra matters to onNewIntent.
        controller.newIntent(Intent().putExtra("id", "crete"))
        waitFor { playing(controller.get()) == "${backend.base}/hls/crete/1080/index.m3u8" }
        assertEquals("Κρήτη TV", title(controller.get()))
    }
}
