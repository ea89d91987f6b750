package gr.peldero.tv2

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class Tv2MediaServiceTest {
    private lateinit var backend: TestBackend
    private lateinit var service: ServiceController<Tv2MediaService>
    private lateinit var browser: MediaBrowser

    @Before fun setUp() {
        backend = TestBackend()
        Catalog.channels = emptyList()
        Catalog.radio = emptyList()
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).baseUrl = backend.base
        service = bindMediaService()
        // A browser acting as Android Auto.
        browser = get(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, Tv2MediaService::class.java))).buildAsync())
    }

    @After fun tearDown() {
        browser.release()
        service.destroy()
        backend.close()
    }

    private fun <T> get(future: ListenableFuture<T>): T {
        waitFor { future.isDone }
        return future.get()
    }

    private fun children(id: String) = get(browser.getChildren(id, 0, 100, null)).value!!
    private fun ids(id: String) = children(id).map { it.mediaId }

    @Test fun browsesGetsAndResolvesItems() {
        assertEquals("root", get(browser.getLibraryRoot(null)).value!!.mediaId)
        assertEquals(listOf("tv", "radio"), ids("root"))
        assertEquals(listOf("tv:all", "tv:cat:Εθνικά", "tv:cat:Ειδήσεις", "tv:cat:Ψυχαγωγία", "tv:cat:Περιφερειακά"), ids("tv"))
        assertEquals(listOf("ert1", "ertnews", "star", "crete"), ids("tv:all"))
        val ert1 = children("tv:cat:Εθνικά").single()
        assertEquals("ΕΡΤ1", ert1.mediaMetadata.title.toString())
        assertTrue(ert1.mediaMetadata.isPlayable!!)

        assertEquals(listOf("radio:all", "radio:area:Αττική", "radio:area:Εύβοια", "radio:area:Αθήνα & Πειραιάς",
            "radio:area:Λοιπή Ελλάδα", "radio:cat:Εκκλησιαστικά", "radio:cat:Ειδήσεις", "radio:cat:Ελληνικά",
            "radio:cat:Ποπ", "radio:cat:Ροκ"), ids("radio"))
        assertEquals(listOf("radio:church", "radio:melodia", "radio:sfera"), ids("radio:area:Αττική"))
        assertEquals(listOf("radio:north"), ids("radio:cat:Ροκ"))
        assertEquals("95.5 · Χαλκίδα · 192 kbps", children("radio:area:Εύβοια").single().mediaMetadata.artist.toString())

        assertEquals("Ράδιο Εύβοια", get(browser.getItem("radio:evia")).value!!.mediaMetadata.title.toString())
        assertEquals("Κύπρος", get(browser.getItem("tv:cat:Κύπρος")).value!!.mediaMetadata.title.toString())
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, get(browser.getItem("radio:nope")).resultCode)

        // Android Auto hands back bare media ids; the session resolves them to streams.
        val player = service.get().sessions.single().player
        browser.setMediaItem(MediaItem.Builder().setMediaId("radio:evia").build())
        waitFor { player.currentMediaItem?.localConfiguration != null }
        assertEquals("${backend.base}/radio2/std/evia", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        browser.setMediaItem(MediaItem.Builder().setMediaId("ert1").build())
        browser.prepare()
        waitFor { player.currentMediaItem?.mediaId == "ert1" }
        assertEquals("${backend.base}/stream/ert1", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitFor { player.playbackState == Player.STATE_READY }
        assertTrue(backend.requests.contains("GET /hls/ert1/master.m3u8"))
    }

    @Test fun itemsFollowTheRadioQualityAndTheChannelKind() {
        Api.base = backend.base
        val stations = Api.fetchRadio().associateBy { it.id }
        val base = Api.radioBase()
        val std = AaItems.radio(stations.getValue("evia"), base, hq = false)
        assertEquals("$base/radio2/std/evia", std.localConfiguration!!.uri.toString())
        assertEquals(MimeTypes.AUDIO_MPEG, std.localConfiguration!!.mimeType)
        val hq = AaItems.radio(stations.getValue("evia"), base, hq = true)
        assertEquals("$base/radio2/hq/evia", hq.localConfiguration!!.uri.toString())
        assertEquals("95.5 · Χαλκίδα · HQ 320 kbps", hq.mediaMetadata.artist.toString())
        // 192 kbps and up plays the station's own stream; AAC is typed as such, and a missing
        // frequency is left out.
        val raw = AaItems.radio(stations.getValue("port"), base, hq = false)
        assertEquals("$base/radio2/stream/port", raw.localConfiguration!!.uri.toString())
        assertEquals(MimeTypes.AUDIO_AAC, raw.localConfiguration!!.mimeType)
        assertEquals("Πειραιάς · 320", raw.mediaMetadata.artist.toString())
        assertEquals(MimeTypes.AUDIO_MPEG, AaItems.radio(stations.getValue("sfera"), base, hq = false).localConfiguration!!.mimeType)

        val channels = Api.fetchChannels().associateBy { it.id }
        assertEquals(setOf("ert1", "ertnews", "star", "crete"), channels.values.filter { AaItems.aaPlayable(it) }.map { it.id }.toSet())
        assertFalse(AaItems.aaPlayable(channels.getValue("sport")))
        val item = AaItems.channel(channels.getValue("ert1"), backend.base)
        assertEquals("${backend.base}/logos/ert1.png", item.mediaMetadata.artworkUri.toString())
        assertNull(AaItems.channel(channels.getValue("ertnews"), backend.base).mediaMetadata.artworkUri)
    }
}
