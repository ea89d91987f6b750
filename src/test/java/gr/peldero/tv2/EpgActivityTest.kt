/*
 * Robolectric tests of the programme guide screen. Each test runs against a fresh local
 * TestBackend whose address becomes Api.base. launch waits until the name column holds more than
 * its first child. day clicks a day chip, then waits for the backend to log that date's request
 * and for the status line to report the channel count. The tests cover the seven-day strip, tile
 * text and widths, the programme dialog, a late answer for a day no longer chosen, and reminder
 * alarms set two minutes before a start.
 */
package gr.peldero.tv2

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EpgActivityTest {
    private lateinit var backend: TestBackend
    /**
     * Expected request dates are computed in this zone; the screen must ask for the same date for
     * the waits in day to succeed.
     */
    private val zone = ZoneId.of("Europe/Athens")

    @Before fun setUp() {
        backend = TestBackend()
        // Catalog is a shared object, so it is emptied to keep one test's channels out of the
        // next.
        Catalog.channels = emptyList()
        Api.base = backend.base
    }

    @After fun tearDown() = backend.close()

    /**
     * More than one child is awaited because names skips child 0, so only then is there a channel
     * row.
     */
    private fun launch(): EpgActivity = Robolectric.buildActivity(EpgActivity::class.java).setup().get()
        .also { a -> waitFor { a.findViewById<LinearLayout>(R.id.names)!!.childCount > 1 } }

    private fun names(a: EpgActivity) = a.findViewById<LinearLayout>(R.id.names)!!.let { n ->
        (1 until n.childCount).map { (n.getChildAt(it) as TextView).text.toString() }
    }

    /** Row [index] of the grid (after the hour header): its programme tiles. */
    private fun tiles(a: EpgActivity, index: Int): List<TextView> =
        (a.findViewById<LinearLayout>(R.id.grid)!!.getChildAt(index + 1) as LinearLayout).let { row ->
            (0 until row.childCount).mapNotNull { row.getChildAt(it) as? TextView }
        }

    /**
     * The offset is both the chip index and the number of days added to today. Example: offset 3
     * clicks the fourth chip and waits for date = today + 3.
     */
    private fun day(a: EpgActivity, offset: Int) {
        val days = a.findViewById<LinearLayout>(R.id.days)!!
        days.getChildAt(offset).performClick()
        waitFor { backend.requests.contains("GET /api/epg/day?date=" + LocalDate.now(zone).plusDays(offset.toLong())) }
        // The status wait makes sure the new day has been drawn, not only requested.
        waitFor { a.findViewById<TextView>(R.id.status)!!.text.startsWith("4 κανάλια") }
    }

    @Test fun guideShowsTodayAnotherDayAndTheProgrammeDialog() {
        val a = launch()
        assertEquals(7, a.findViewById<LinearLayout>(R.id.days)!!.childCount)
        assertTrue(backend.requests.contains("GET /api/epg/day?date=" + LocalDate.now(zone)))
        assertEquals(listOf("Star Channel", "ΕΡΤ News", "ΕΡΤ1", "Κρήτη TV"), names(a))
        day(a, 3)
        // On day 3, row 2 holds four programmes, each tile reading its start time then its title.
        assertEquals(listOf("06:00 Καλημέρα Ελλάδα", "09:00 Ειδήσεις", "20:00 Ταινία της βραδιάς",
            "23:30 Νυχτερινή ζώνη"), tiles(a, 2).map { it.text.toString() })

        tiles(a, 1)[0].performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Ειδήσεις όλο το 24ωρο", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message starts with the channel name and the 00:00 start and ends with the
        // (εκτίμηση) suffix.
        assertTrue(message, message.startsWith("ΕΡΤ News\n00:00 – ") && message.endsWith("  (εκτίμηση)"))
    }

    /**
     * 420dpi gives density 2.625, so the expected widths below depend on how the dp product
     * rounds.
     */
    @Config(qualifiers = "420dpi")
    @Test fun aProgrammeCrossingMidnightIsClippedAndNamesStayLevelWithRows() {
        val a = launch()
        day(a, 1)
        val names = a.findViewById<LinearLayout>(R.id.names)!!
        val grid = a.findViewById<LinearLayout>(R.id.grid)!!
        // Heights are read only once layout has settled.
        waitFor { !grid.isLayoutRequested }
        // The first five children of both columns must match in height, child 0 included, so every
        // name stays level with its row.
        assertEquals((0..4).map { grid.getChildAt(it).height }, (0..4).map { names.getChildAt(it).height })
        val density = a.resources.displayMetrics.density
        val late = tiles(a, 2).last()
        assertEquals("23:30 Νυχτερινή ζώνη", late.text.toString())
        // Tiles take 1.55 dp per minute. The 23:30 programme is cut at midnight to 30 minutes: 30
        // × 1.55 × 2.625 = 122.06, giving 122 px.
        assertEquals((30 * 1.55f * density).toInt(), late.layoutParams.width)
        val film = tiles(a, 2)[2]
        // The 20:00 film runs up to the 23:30 tile, 210 minutes: 210 × 1.55 × 2.625 = 854.44,
        // giving 854 px.
        assertEquals((210 * 1.55f * density).toInt(), film.layoutParams.width)
    }

    @Test fun aDayAnsweredAfterALaterChoiceDoesNotReplaceIt() {
        // A proxy in front of the stand-in holds tomorrow's guide back until another day shows.
        val tomorrow = LocalDate.now(zone).plusDays(1).toString()
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets the held request block one thread while other requests are still
        // served.
        proxy.executor = Executors.newCachedThreadPool()
        proxy.createContext("/") { ex ->
            val slow = ex.requestURI.query.orEmpty().endsWith(tomorrow)
            if (slow) release.await()
            // Each request is forwarded to the backend with the same path and query.
            val body = URL(backend.base + ex.requestURI).readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
            // answered counts down only after the held body has been written, so the test knows
            // the late answer has reached the app.
            if (slow) answered.countDown()
        }
        proxy.start()
        try {
            Api.base = "http://127.0.0.1:" + proxy.address.port
            val a = launch()
            // This click is not waited on; its request stays parked in the proxy while day 2 is
            // chosen and shown.
            a.findViewById<LinearLayout>(R.id.days)!!.getChildAt(1).performClick()
            day(a, 2)
            val shown = { names(a).indices.map { i -> tiles(a, i).map { it.text.toString() } } }
            val dayAfter = shown()
            release.countDown()
            // check throws if the late answer has not been sent within 10 seconds.
            check(answered.await(10, TimeUnit.SECONDS))
            // The sleep and idle give the activity time to handle the late answer and run any
            // posted UI work before the grid is compared.
            Thread.sleep(500)
            idle()
            assertEquals(dayAfter, shown())
        } finally {
            // Counting down again frees a handler thread still waiting on the latch if something
            // failed earlier, so stop does not leave it blocked.
            release.countDown()
            proxy.stop(0)
        }
    }

    @Test fun reminderIsSetTwoMinutesEarlyAndOpensThePlayer() {
        val app = RuntimeEnvironment.getApplication()
        // Exact alarms and the notification permission are both granted before the reminder is
        // set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = launch()
        day(a, 1)
        // Row 3 on tomorrow's grid starts with an 18:00 programme on the crete channel.
        tiles(a, 3)[0].performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The expected trigger is tomorrow 18:00 in the zone, in milliseconds, minus 120 000 ms;
        // the toast shows that same time as 17:58.
        val start = LocalDate.now(zone).plusDays(1).atTime(18, 0).atZone(zone).toEpochSecond()
        assertEquals("Υπενθύμιση στις 17:58", ShadowToast.getTextOfLatestToast())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(start * 1000 - 120_000, alarm.triggerAtMs)

        // Android fires the alarm: the receiver posts the notification.
        val fired = shadowOf(alarm.operation).savedIntent
        ReminderReceiver().onReceive(app, fired)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Σε 2′: Τοπικά νέα", shadowOf(n).contentTitle)
        // Tapping the notification must open PlayerActivity with the channel id crete.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        assertEquals("crete", open.getStringExtra("id"))
    }

    @Test fun reminderIsRefusedWithinTwoMinutesOfTheStart() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis() / 1000
        // Only the start time varies; each programme lasts 600 s.
        fun program(start: Long) = EpgProgram("ert1", "x", "", "", "epg", start, start + 600, "", "")
        // 100 s ahead is inside the 120 s lead, and 600 s ago has already passed, so both are
        // refused. 300 s ahead leaves 180 s, so only that one is scheduled, leaving exactly one
        // alarm.
        assertFalse(ReminderScheduler.schedule(app, program(now + 100), "ΕΡΤ1"))
        assertFalse(ReminderScheduler.schedule(app, program(now - 600), "ΕΡΤ1"))
        assertTrue(ReminderScheduler.schedule(app, program(now + 300), "ΕΡΤ1"))
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }
}
