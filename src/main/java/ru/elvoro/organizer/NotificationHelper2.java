/*
 * Builds and posts notifications from a builder that NotificationHelper creates for
 * "tasks_and_events". showNotification and showInboxNotification fill the base builder from
 * buildBaseNotification with title and text, then postNotification either updates the notification
 * under the given id or cancels it first and posts it anew.
 */
package ru.elvoro.organizer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import java.util.List;

import ru.elvoro.organizer.trial.R;

public class NotificationHelper2 {
    /**
     * Fixed ids per notification kind; posting again with the same id replaces the notification
     * already shown.
     */
    public final static int ID_DEFAULT = 0;
    public final static int ID_MISSED_EVENTS = 11;

    public final static int ID_REMINDER = 12;

    public final static int ID_ALARM = 13;

    public final static int ID_SNOOZE = 14;
    public final static int ID_TEST = 5;

    public static void cancelNotification(Context c, int notificationId) {
        // Cancelling an id with nothing showing has no effect.
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    public static NotificationCompat.Builder buildBaseNotification(Context context, Intent contentIntent, Intent deleteIntent) {
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent with request code 0
        // before creating this one.
        PendingIntent configuredIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return NotificationHelper.Companion.createBuilder(context, "tasks_and_events")
                .setSmallIcon(R.drawable.ic_stat_notification_alert_icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(configuredIntent)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE))
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    public static void showInboxNotification(Context context, Intent contentIntent, Intent deleteIntent, @StringRes int title_id, List<String> lines, int notificationId, boolean replace) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        final int maxNotification = 5;
        // At most five lines are shown; null or empty lines get the no-title label.
        for (int i = 0; i < maxNotification; ++i) {
            if (i < lines.size()) {
                String line = lines.get(i);
                if (line == null || line.length() == 0) {
                    line = context.getString(R.string.no_title_label);
                }
                inboxStyle.addLine(line);
            }
        }

        // Lines beyond five are summarised by count: 6 lines use the single form with 1, 8 lines
        // use the multiple form with 3.
        if (lines.size() > maxNotification) {
            inboxStyle.setSummaryText(
                    String.format(
                            lines.size() == maxNotification + 1 ? context.getString(R.string.alert_missed_events_single) : context.getString(R.string.alert_missed_events_multiple),
                            lines.size() - maxNotification));
        }
        // lines must be non-empty, since the first line becomes the collapsed text and the total
        // count goes in content info.
        NotificationCompat.Builder builder = buildBaseNotification(context, contentIntent, deleteIntent)
                .setContentTitle(context.getString(title_id))
                .setContentText(lines.get(0))
                .setContentInfo(String.valueOf(lines.size()))
                .setStyle(inboxStyle);
        postNotification(context, builder, notificationId, replace);
    }

    public static void showNotification(Context context, Intent contentIntent, Intent deleteIntent, String title, String text, int notificationId, boolean replace) {
        // A null or empty title falls back to the no-title label; the text is used as given.
        String shownTitle = title == null || title.length() == 0 ? context.getString(R.string.no_title_label) : title;
        NotificationCompat.Builder builder = buildBaseNotification(context, contentIntent, deleteIntent)
                .setContentTitle(shownTitle)
                .setContentText(text);
        postNotification(context, builder, notificationId, replace);
    }

    public static void postNotification(Context context, NotificationCompat.Builder builder, int notificationId, boolean replace) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // When replace is false the old notification is cancelled before notify, so it is posted
        // fresh instead of updated in place.
        if (!replace) {
            cancelNotification(context, notificationId);
        }
        mNotificationManager.notify(notificationId, notification);
    }
}
