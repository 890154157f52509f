/*
 * Header line for tasks with no date, inflated from its own layout and reporting view type 3.
 */
package app.agenda;

import android.view.LayoutInflater;
import android.view.View;

import ru.elvoro.organizer.trial.R;

public final class UndatedTaskGroup extends LineItem {
    public UndatedTaskGroup() {
    }

    public UndatedTaskGroup(final int ignored) {
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public View createView(final LayoutInflater inflater) {
        // With a null parent, the layout's root parameters are not applied at inflation.
        return inflater.inflate(R.layout.agenda_task_group_without_date, null);
    }

    @Override
    public ItemHolder createHolder(final View convertView) {
        return new AgendaTaskGroupHolder(this, convertView, 0);
    }

}
