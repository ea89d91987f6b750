/*
 * Turns a reminder broadcast into a notification in the "epg" channel. The notification names the
 * program and the channel, and tapping it opens PlayerActivity on that channel. It reads the
 * channel, channelName, title and start extras from the intent, and it does nothing when the
 * channel is blank.
 */
package gr.peldero.tv2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Posts the "starting in 2 minutes" notification when the alarm fires. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val channel = intent.getStringExtra("channel") ?: ""
        val channelName = intent.getStringExtra("channelName") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        val start = intent.getLongExtra("start", 0L)
        // Without a channel id there is nothing to open, so no notification is posted.
        if (channel.isBlank()) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering a channel whose id already exists does not create a second one, so this call
        // can run on every broadcast.
        nm.createNotificationChannel(
            NotificationChannel("epg", "Υπενθυμίσεις EPG", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = Intent(context, PlayerActivity::class.java).apply {
            putExtra("id", channel)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the channel alone, so reminders on the same channel share
        // one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        val pi = PendingIntent.getActivity(
            context, channel.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(context, "epg")
            .setSmallIcon(R.drawable.ic_tv)
            .setContentTitle("Σε 2′: $title")
            .setContentText(channelName)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            // The id mixes channel and start, so two programs on one channel get separate
            // notifications, while a repeat of the same program replaces its earlier one. A
            // SecurityException from posting is ignored.
            NotificationManagerCompat.from(context).notify((channel + start).hashCode(), n)
        } catch (_: SecurityException) {}
    }
}
