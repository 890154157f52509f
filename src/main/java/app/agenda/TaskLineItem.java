/*
 * Agenda line wrapping one TaskItem; it inflates the task row layout, creates its
 * TaskLineViewHolder and reports view type 2.
 */
package app.agenda;

import android.view.LayoutInflater;
import android.view.View;

import agenda.TaskItem;

import ru.elvoro.organizer.trial.R;

public class TaskLineItem extends LineItem {

    public final TaskItem task;

    public TaskLineItem(TaskItem task) {
        this.task = task;
    }

    @Override
    public final View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.agenda_taskline, null);
    }

    @Override
    public final ItemHolder createHolder(View view) {
        return new TaskLineViewHolder(this, view, 0);
    }

    @Override
    public final int getViewType() {
        return 2;
    }

    public final TaskItem getTask() {
        return task;
    }

    public boolean isPlaceholder() {
        // True when this is the last task before a day line, before an undated task group, or at
        // the end of the list, e.g. the final task of a day.
        final LineItem nextItem = getNext();
        return nextItem == null || nextItem instanceof AgendaDayLine
                ||
                nextItem instanceof UndatedTaskGroup
                ;
    }
}
