/*
 * Handles an alarm broadcast by redrawing every widget and then scheduling the next alarm.
 */
package ru.elvoro.organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sync.SyncManager;
import app.time.AppLog;
import widget.BaseWidgetProvider;

public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        AppLog.debug("--- service alarm onReceive");
        try {
            BaseWidgetProvider.refreshAllWidgets(context);
        } catch (Throwable e) {
            AppLog.report(e);
        }
        SyncManager.scheduleAlarm(context);
    }
}
