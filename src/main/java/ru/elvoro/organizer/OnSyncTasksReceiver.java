package ru.elvoro.organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnSyncTasksReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Logger.debug("OnSyncTasksReceiver start sync service");
        SyncScheduler.startSync();
    }
}
