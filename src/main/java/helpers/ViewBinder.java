package helpers;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.elvoro.organizer.view.SubtasksView;

/**
 * Reads and writes an editor's fields by view id: text fields and buttons as text, the notes field
 * (a SubtasksView: plain text or a checklist) as its text, check boxes as checked.
 */
public final class ViewBinder {
    private ViewBinder() {
    }

    public static String readText(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    public static void writeText(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    public static String readNotes(Activity activity, int viewId) {
        return ((SubtasksView) activity.findViewById(viewId)).getText();
    }

    public static void writeNotes(Activity activity, int viewId, String notes) {
        ((SubtasksView) activity.findViewById(viewId)).setText(notes);
    }

    public static String readButtonText(Activity activity, int viewId) {
        return readText(activity, viewId);
    }

    public static void writeButtonText(Activity activity, int viewId, String text) {
        writeText(activity, viewId, text);
    }

    public static boolean readChecked(Activity activity, int viewId) {
        return ((CompoundButton) activity.findViewById(viewId)).isChecked();
    }

    public static void writeChecked(Activity activity, int viewId, boolean checked) {
        ((CompoundButton) activity.findViewById(viewId)).setChecked(checked);
    }
}
