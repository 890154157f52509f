/*
 * Shows one task list as a checkbox row in a drawer, backed by a list of selected local ids that
 * the caller shares with this row. The row's checked state is read from that list. Toggling the
 * checkbox edits the list in place, then notifies the optional listener so the owner can react.
 */
package app.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import agenda.TaskListEntry;
import app.core.ThemeColors;
import app.time.TextFormatter;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.StylableCheckBox;

public class TaskListLine extends CheckBoxLine {

    public final CharSequence label;

    public interface ChangeListener {
        void onChanged();
    }

    public final TaskListEntry taskList;
    public final List<Long> selectedIds;
    public final ChangeListener listener;

    public TaskListLine(Context context, TaskListEntry taskList, List<Long> selectedIds, ChangeListener listener) {
        super(context);
        this.taskList = taskList;
        this.selectedIds = selectedIds;
        this.listener = listener;

        // A null account is replaced with an empty string, so the title formatter never receives
        // null.
        final String account = PreferenceHelper.getAccount() == null ? "" : PreferenceHelper.getAccount();

        // The label is built once here and reused by every createView call.
        this.label = TextFormatter.formatTitle(taskList.getTaskList().getTitle(), account,
                ThemeColors.forCurrentTheme().dimForegroundDisabledHoloColor);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.drawer_checkbox, parent, false);
        // The colour stripe beside the checkbox comes from the task list itself.
        view.findViewById(R.id.drawer_color_line).setBackgroundColor(taskList.getColor());

        bind((StylableCheckBox) view.findViewById(R.id.drawer_checkbox_item),
                ThemeColors.forCurrentTheme().dimForegroundHoloColor, label);
        return view;
    }

    @Override
    public boolean isChecked() {
        return selectedIds.contains(taskList.getLocalId());
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        long taskListId = taskList.getLocalId();
        if (checked) {
            selectedIds.add(taskListId);
        } else {
            // The long id is boxed, so List.remove(Object) runs rather than the index overload,
            // and only the first matching entry is dropped.
            selectedIds.remove(taskListId);
        }
        // The listener may be null, and the shared list is already updated before it runs.
        if (listener != null) {
            listener.onChanged();
        }
    }
}
