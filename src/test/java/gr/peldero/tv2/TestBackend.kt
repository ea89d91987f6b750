package gr.peldero.tv2

import android.content.ComponentName
import android.content.Intent
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Starts stubs/backend/Backend.java on a free port and records the request lines it logs. */
class TestBackend : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/backend/Backend.java", "0"
    ).redirectErrorStream(true).start()
    val requests = CopyOnWriteArrayList<String>()
    val base: String

    init {
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("backend stand-in did not start")
        base = Regex("http://[0-9.:]+").find(first)!!.value
        Thread { runCatching { out.forEachLine { requests.add(it) } } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Runs the main looper until [done] holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, stepMs: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(10)
    }
}

/** Runs what the main looper has queued. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Does Android's part in binding: creates Tv2MediaService and hands its binder to every
 * bindService call, as the system would for a MediaController or MediaBrowser. Destroy the
 * returned controller after the test: media3 keeps sessions in a process-wide registry.
 */
fun bindMediaService(): ServiceController<Tv2MediaService> {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(Tv2MediaService::class.java).create()
    val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Tv2MediaService::class.java), binder)
    return controller
}

/** The rows that the activity's list shows, once its pending layout has run. */
fun rows(a: Activity): List<View> {
    val list = a.findViewById<RecyclerView>(R.id.list)!!
    waitFor { !list.isLayoutRequested }
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The name shown in each row of the activity's list. */
fun names(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.name)!!.text.toString() }

/** Clicks the activity's chip labelled [label]. */
fun clickChip(a: Activity, label: String) {
    val chips = a.findViewById<LinearLayout>(R.id.chips)!!
    (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == label }.performClick()
}
