package data;

import android.content.Context;

import app.time.AppLog;
import ru.elvoro.organizer.DataChangedDetector;

/**
 * Runs once after the app was updated to a newer version: the cached calendar data is read again
 * and the views and widgets are told to reload, so that nothing keeps what the old version built.
 */
public class VersionUpgradeTask implements Runnable {
    public final Context context;
    public final int attempt;

    public VersionUpgradeTask(Context context, int attempt) {
        this.context = context;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        AppLog.info("version upgrade, attempt " + attempt);
        DataChangedDetector.checkChanges(context);
    }
}
