package app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service through which Android's sync manager runs {@link TaskSyncAdapter}
 * (manifest: intent filter android.content.SyncAdapter, meta-data xml/syncadapter).
 */
public class TaskSyncAdapterService extends Service {
    private TaskSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
