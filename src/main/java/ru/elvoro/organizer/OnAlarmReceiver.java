package ru.elvoro.organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        AppLog.debug("--- service alarm onReceive");
        try {
            WidgetProvider8.updateAll();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        SyncManager.scheduleAlarm();
    }
}
