/*
 * Posts birthday notifications for today and tomorrow when the broadcast arrives. onReceive loads
 * the event store, queries both days, clears both notification slots and then calls
 * showBirthdayNotification once for each day that has events. Each day owns a fixed notification
 * id and a fixed PendingIntent request code, so a later broadcast replaces the earlier alerts
 * instead of stacking new ones.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import agenda.EventSummary;
import app.time.AppLog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.elvoro.organizer.model.EventRepository;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.BirthdayInfoActivity;

public class OnBirthdayAlertReceiver extends BroadcastReceiver {
    /**
     * Notification ids for the two days; cancelNotifications and showBirthdayNotification both
     * rely on them being different.
     */
    private final int todayId = 0;
    private final int tomorrowId = 1;
    /**
     * Request codes kept apart per day, so the two PendingIntents never match each other and
     * FLAG_UPDATE_CURRENT only refreshes the extras of the same day's intent.
     */
    private final int todayRequestCode = 0;
    private final int tomorrowRequestCode = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log("OnBirthdayAlertReceiver.onReceive");

        // Static load of the event store, run before the new repository instance below is queried.
        EventRepository.load();

        EventRepository eventRepository = new EventRepository();
        Calendar today = DateTimeUtils.getTodayCalendar();

        List<EventSummary> todayEvents = eventRepository.getEventsForDay(today);
        // The same Calendar object is moved forward one day, so the today query has to run before
        // this line; swapping them would query tomorrow twice.
        today.add(Calendar.DAY_OF_MONTH, 1);
        List<EventSummary> tomorrowEvents = eventRepository.getEventsForDay(today);

        // Both slots are cleared first, so a day that now has no events keeps no stale alert from
        // an earlier run.
        cancelNotifications(context);

        if (tomorrowEvents.size() > 0) {
            showBirthdayNotification(context, tomorrowEvents, false);
        }

        if (todayEvents.size() > 0) {
            showBirthdayNotification(context, todayEvents, true);
        }
    }

    private void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(todayId);
        notificationManager.cancel(tomorrowId);
    }

    @SuppressWarnings("deprecation")
    private void showBirthdayNotification(Context context, List<EventSummary> eventList, boolean today) {
        int id = today ? todayId : tomorrowId;
        int requestCode = today ? todayRequestCode : tomorrowRequestCode;
        String title;
        if (today) {
            title = context.getString(R.string.birthday_alert_today_title);
        } else {
            title = context.getString(R.string.birthday_alert_tomorrow_title);
        }
        // With several events the count leads the title; for example, three events give "(3) "
        // followed by the title string.
        if (eventList.size() > 1) {
            title = "(" + eventList.size() + ") " + title;
        }
        // Only the first event's label is shown; the total count goes into the content info below.
        String text = eventList.get(0).formatLabel(new Date());
        String infoText = String.valueOf(eventList.size());

        // The day is rebuilt here because onReceive's Calendar is not passed in; the tomorrow
        // alert points one day ahead.
        Calendar eventDay = DateTimeUtils.getTodayCalendar();
        if (!today) {
            eventDay.add(Calendar.DAY_OF_MONTH, 1);
        }
        final Intent intent;
        // Several events open the main screen with the day in milliseconds and an action code of
        // 2; a single event opens its detail screen directly.
        if (eventList.size() > 1) {
            intent = new Intent(context, MainActivity.class);
            intent.setAction("widget_click");
            Bundle b = new Bundle();
            b.putLong("day_field", eventDay.getTimeInMillis());
            b.putInt("action_field", 2);

            intent.putExtras(b);
        } else {
            intent = new Intent(context, BirthdayInfoActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("view_birthday", true);
            b.putAll(BirthdayInfoActivity.buildExtras(eventList.get(0), eventDay.getTimeInMillis(), true));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(b);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = NotificationHelper.Companion.createBuilder(context, "tasks_and_events")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_notification_alert_birthday)
                .setContentIntent(pendingIntent)
                .setContentInfo(infoText)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the fixed id replaces any notification still shown for that day.
        notificationManager.notify(id, n);
    }
}
