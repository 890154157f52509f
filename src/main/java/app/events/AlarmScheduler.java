/*
 * Schedules exact wake-up alarms in wall-clock time that may fire during idle mode, checking first
 * on Android 12 and later whether the app may set exact alarms.
 */
package app.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import app.time.AppLog;

public class AlarmScheduler {
    public static void scheduleExact(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager manager = getAlarmManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without that permission the alarm is only logged as an error and not set, so callers
            // can ask canScheduleExact beforehand.
            if (!manager.canScheduleExactAlarms()) {
                AppLog.e(AlarmScheduler.class, "cannot schedule alarm");
                return;
            }
        }
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    public static boolean canScheduleExact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getAlarmManager(context).canScheduleExactAlarms();
    }
}
