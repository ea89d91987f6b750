package gr.peldero.tv2

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import gr.peldero.tv2.databinding.ItemChannelBinding
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: TestBackend

    @Before fun setUp() {
        backend = TestBackend()
        Catalog.channels = emptyList()
        Prefs(RuntimeEnvironment.getApplication()).baseUrl = backend.base
    }

    @After fun tearDown() = backend.close()

    @Test fun gridShowsTheCatalog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { Catalog.channels.isNotEmpty() && activity.findViewById<TextView>(R.id.status).text.isNotEmpty() }
        assertEquals("4 ζωντανά · 8 κανάλια", activity.findViewById<TextView>(R.id.status).text.toString())
    }
}
