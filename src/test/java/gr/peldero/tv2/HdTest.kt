/*
 * Checks Hd.best, which turns a channel's first URL into the address of one rendition, against a
 * TestBackend started once for the class; the channels are fetched from it once and kept by id for
 * both tests to read.
 */
package gr.peldero.tv2

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HdTest {
    companion object {
        lateinit var backend: TestBackend
        lateinit var channels: Map<String, Channel>

        @BeforeClass @JvmStatic fun start() {
            backend = TestBackend()
            Api.base = backend.base
            channels = Api.fetchChannels().associateBy { it.id }
        }

        @AfterClass @JvmStatic fun stop() = backend.close()
    }

    @Test fun picksTheLargestVariantWithinTheCapResolvedAgainstTheMaster() {
        val ert1 = channels.getValue("ert1")
        assertEquals("${backend.base}/hls/ert1/1080/index.m3u8", Hd.best(ert1))
        // maxHeight caps the height: 1080 is over 1000, so the 720 variant wins.
        assertEquals("${backend.base}/hls/ert1/720/index.m3u8", Hd.best(ert1, maxHeight = 1000))
        // No variant within the cap: the master is kept.
        assertEquals(ert1.urls[0], Hd.best(ert1, maxHeight = 360))
    }

    @Test fun keepsAMediaPlaylistOrAFailedMasterAsGiven() {
        val single = channels.getValue("ertnews")
        // A media playlist has no variants, so its own URL comes back, as it does for a master
        // that cannot be fetched; a channel with no URLs gives an empty string.
        assertEquals(single.urls[0], Hd.best(single))
        val missing = single.copy(id = "gone", urls = listOf(backend.base + "/hls/gone/master.m3u8"))
        assertEquals(missing.urls[0], Hd.best(missing))
        assertEquals("", Hd.best(single.copy(urls = emptyList())))
    }
}
