package gr.peldero.tv2

import android.os.Looper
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
        Thread { out.forEachLine { requests.add(it) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Runs the main looper until [done] holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
