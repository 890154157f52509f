package ru.elvoro.organizer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

import ru.elvoro.organizer.trial.R

/**
 * Notification builders on the app's channels: "tasks_and_events" for reminders and alerts,
 * "other_notifications" for the rest (sync errors).
 */
class NotificationHelper {

    class Channels {
        fun createChannel(context: Context, channelId: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channelId) != null) return
            val tasksAndEvents = channelId == "tasks_and_events"
            val name = context.getString(if (tasksAndEvents) R.string.notification_channel_tasks_and_events
                                         else R.string.notification_channel_other)
            val importance = if (tasksAndEvents) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(channelId, name, importance))
        }
    }

    companion object {
        @JvmField
        val channels = Channels()

        fun createBuilder(context: Context, channelId: String): NotificationCompat.Builder {
            channels.createChannel(context, channelId)
            return NotificationCompat.Builder(context, channelId)
        }
    }
}
