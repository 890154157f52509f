package ru.elvoro.organizer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.events.AlarmScheduler;

/**
 * The alarm at each local midnight, when a new day brings other birthdays and other task reminders
 * (the next task alert is looked for among the tasks due by tomorrow). It has the birthday
 * notifications posted when birthday reminders are on, re-arms the task alert and arms itself for
 * the next midnight. schedule arms it (start, boot, the birthday setting); reschedule moves it after
 * a clock or zone change.
 */
public class OnMidnightAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceHelper.isRemindBirthdays())
            context.sendBroadcast(new Intent(context, OnBirthdayAlertReceiver.class));
        OnTaskAlertReceiver.cancelAndScheduleNext(context);
        schedule(context);
    }

    public static void schedule(Context context) {
        Calendar midnight = DateTimeUtils.getTodayCalendar();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, OnMidnightAlertReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmScheduler.getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(), alarm);
    }

    /** An alarm set again with the same intent replaces the one set before. */
    public static void reschedule(Context context) {
        schedule(context);
    }
}
