/*
 * Holder for one task row: it shows the task through a TaskView and opens the task's info screen
 * on click. It saves completion changes from the checkbox and, for recurring tasks, offers delete
 * options that set the line's delete state. Views are looked up in init, which runs from the base
 * constructor; bind then attaches listeners and task data. updateItem resets the delete options
 * each time the row is bound. The swipe helper is attached only to tasks that are not read-only
 * occurrences.
 */
package app.agenda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import agenda.TaskItem;
import app.account.TaskRepository;

import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.ComboSeekBar.ComboSeekBar;
import ru.elvoro.organizer.view.StylableCheckBox;
import ru.elvoro.organizer.view.TaskInfoActivity;
import ru.elvoro.organizer.view.TaskView;

public final class TaskLineViewHolder extends TaskViewHolderBase {
    public TaskView taskView;
    public StylableCheckBox checkBox;
    public CompoundButton.OnCheckedChangeListener completionListener;
    public ComboSeekBar deleteOptions;

    public TaskLineViewHolder(LineItem task, View view) {
        super(task, view, 0);
    }

    // for references inside inners
    public static TaskView taskViewOf(TaskLineViewHolder b) {
        return b.taskView;
    }

    // for references inside inners
    public static TaskItem taskOf(TaskLineViewHolder b) {
        return b.getTask();
    }

    public final TaskItem getTask() {
        // Reads the current item on each call, so it follows setItem when the holder is reused.
        return ((TaskLineItem) item).getTask();
    }

    @Override
    public void init(View view) {
        super.init(view);
        deleteOptions = (ComboSeekBar) view.findViewById(R.id.agenda_delete_event_options);
        taskView = (TaskView) view.findViewById(R.id.agenda_task_view);
        taskView.setTag(this);
        checkBox = (StylableCheckBox) view.findViewById(R.id.task_view_checkBoxCompleted);
    }

    @Override
    public void bind(Context context) {
        super.bind(context);
        taskView.setTag(this);

        taskView.setOnClickListener(clickListener);
        checkBox.setOnCheckedChangeListener(getCompletionListener());
        TaskLineItem itemx = (TaskLineItem) item;
        // Read-only occurrences get no touch listener, so they cannot be swiped; other rows route
        // touches to the swipe helper.
        if (itemx.getTask().isReadOnlyOccurrence()) {
            taskView.setOnTouchListener(null);
        } else {
            taskView.setOnTouchListener(helper);
        }
        taskView.bindTask(itemx.getTask());
        updateItem(context, itemx);
    }

    @Override
    public void updateItem(Context context, LineItem i) {
        super.updateItem(context, i);
        final TaskLineItem item = (TaskLineItem) i;

        // Each update starts from state 0, so a choice made on a previous binding is not carried
        // over.
        item.setDeleteState(0);
        if (item.getTask() != null && item.getTask().getRecurrence() != null) {
            deleteOptions.setVisibility(View.VISIBLE);
            deleteOptions.setAdapter(createDeleteOptionsAdapter(context));
            deleteOptions.setSelection(0);//set current option
            deleteOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Position 0 keeps state 0 and position 1 stores 2; any other position leaves
                    // 0, e.g. choosing the second option sets delete state 2.
                    int deleteState = 0;
                    switch (position) {
                        case 0:
                            deleteState = 0;
                            break;
                        case 1:
                            deleteState = 2;
                            break;
                        default:
                            break;
                    }
                    item.setDeleteState(deleteState);
                }
            });
            return;
        } else {
            deleteOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick() {
        final Bundle taskBundle = TaskInfoActivity.buildExtras(getTask(), null);
        final Intent intent = new Intent(context, TaskInfoActivity.class);
        intent.putExtras(taskBundle);
        context.startActivity(intent);
    }

    @Override
    public boolean isIncomplete() {
        return !getTask().isReadOnlyOccurrence();
    }


    public final CompoundButton.OnCheckedChangeListener getCompletionListener() {
        // Created once and reused across rebindings. It looks up the task view and the task
        // through the holder at callback time, so it acts on whatever item is bound then. Toggling
        // updates the view first and then saves the new state through TaskRepository.
        if (completionListener == null) {
            completionListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    taskViewOf(TaskLineViewHolder.this).setCompleted(isChecked);
                    TaskItem t = taskOf(TaskLineViewHolder.this);
                    TaskRepository.updateTaskState(context, t, isChecked);
                }
            };
        }
        return completionListener;
    }

    public TaskLineViewHolder(LineItem task, View view, int i) {
        super(task, view, 0);
    }
}
