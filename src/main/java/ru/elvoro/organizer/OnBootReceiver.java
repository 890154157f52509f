package ru.elvoro.organizer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.sync.SyncManager;
import ru.elvoro.organizer.calendarreceivers.DataWatcherJobService;

/**
 * Re-arms the app's scheduled work after the device starts. The main screen enables it (and
 * re-enables it after an account switch); while it is disabled, Android does not deliver
 * BOOT_COMPLETED to it.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            reschedule(context);
        }
    }

    public static void enable(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disable(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setEnabled(Context context, int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, OnBootReceiver.class),
                state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Schedules again what a restart of the device or an account change drops: the calendar watch
     * job, the midnight alarm, the next task reminder and the
     * periodic widget refresh.
     */
    public static void reschedule(Context context) {
        DataWatcherJobService.Companion.scheduleJob(context);
        OnMidnightAlertReceiver.schedule(context);
        OnTaskAlertReceiver.cancelAndScheduleNext(context);
        SyncManager.scheduleAlarm(context);
    }
}
