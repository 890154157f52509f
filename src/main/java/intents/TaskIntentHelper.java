package intents;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.elvoro.organizer.provider.TaskProvider;

/**
 * A task in an intent as its content URI (content://<authority>/tasks/<id>): the editor reads the
 * task to open from the data URI and answers with the saved task's URI and title.
 */
public final class TaskIntentHelper {
    private TaskIntentHelper() {
    }

    /** The id of the task URI in the intent's data, else defaultId. */
    public static long readTaskId(Context context, Intent intent, long defaultId) {
        final Uri data = intent.getData();
        if (data == null || !data.toString().startsWith(TaskProvider.getTasksUri(context) + "/"))
            return defaultId;
        return ContentUris.parseId(data);
    }

    public static void writeResult(Context context, Intent result, long taskId, String title) {
        result.setData(ContentUris.withAppendedId(TaskProvider.getTasksUri(context), taskId));
        result.putExtra(Intent.EXTRA_TITLE, title);
    }
}
