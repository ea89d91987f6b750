package gr.peldero.tv2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): does the launcher's part against the backend stand-in, prints what the
 * main screen shows and saves a screenshot as target/main-screen.png. Left out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
class StartExample {
    @Test fun start() = TestBackend().use { backend ->
        Prefs(RuntimeEnvironment.getApplication()).baseUrl = backend.base
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        waitFor { Catalog.channels.isNotEmpty() && list.childCount > 0 }
        Thread.sleep(500) // logos load on ImageLoader's threads
        waitFor { true }
        println("Server: ${backend.base}")
        println("Status: " + activity.findViewById<TextView>(R.id.status)!!.text)
        for (i in 0 until list.childCount) {
            println("  " + list.getChildAt(i).findViewById<TextView>(R.id.name)!!.text)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
    }
}
