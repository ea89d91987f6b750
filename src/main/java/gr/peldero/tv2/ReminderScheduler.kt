package gr.peldero.tv2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Schedules a "starting in 2 minutes" notification for a program start. */
object ReminderScheduler {

    /** Returns true if scheduled, false if the start is in the past / too soon. */
    fun schedule(context: Context, program: EpgProgram, channelName: String): Boolean {
        // program.start is in seconds; start 1000 triggers at 1_000_000 − 120_000 = 880_000 ms.
        val triggerAt = program.start * 1000L - 2 * 60 * 1000L   // 2 minutes early
        // Programs starting within the next two minutes are also rejected.
        if (triggerAt <= System.currentTimeMillis()) return false

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("channel", program.channel)
            putExtra("channelName", channelName)
            putExtra("title", program.title)
            putExtra("start", program.start)
        }
        // Keyed by channel and start, so scheduling the same program again replaces its alarm
        // instead of adding another.
        val pi = PendingIntent.getBroadcast(
            context, (program.channel + program.start).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Prefer an exact alarm when it is allowed (Android 12+); otherwise fall back to an
        // inexact alarm that still fires while idle.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (_: SecurityException) {
            // Exact-alarm permission can be revoked after the check, so this falls back to an
            // inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
        return true
    }
}
