/*
 * Stores a task id and a display blurb in an intent in the plugin bundle format, and reads the id
 * back.
 */
package app.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TaskerIntents {
    public static final String TASK_ID_EXTRA =
        "ru.elvoro.organizer.tasker.IntentManager.TASK_ID";

    public static void putTaskId(Context context, Intent intent, long taskId, String blurb) {
        Bundle b = new Bundle();

        intent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_STRING_BLURB, blurb);
        b.putLong(TASK_ID_EXTRA, taskId);
        intent.putExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE, b);
    }

    /**
     * Returns defaultTaskId when the intent, its plugin bundle or the id entry is missing.
     */
    public static long getTaskId(Context context, Intent intent, long defaultTaskId) {
        if (intent == null) {
            return defaultTaskId;
        }

        final Bundle bundle = intent
            .getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);

        if (bundle == null) {
            return defaultTaskId;
        }

        return bundle.getLong(TASK_ID_EXTRA, defaultTaskId);
    }
}
