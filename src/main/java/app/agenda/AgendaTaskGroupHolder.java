/*
 * Holder for an agenda task-group row whose only behaviour is its add-task button. The button
 * opens the task editor, dated from the held line when that line is an AgendaDateLine. bind leaves
 * the row unchanged.
 */
package app.agenda;

import android.content.Context;
import android.view.View;

import ru.elvoro.organizer.trial.R;

public final class AgendaTaskGroupHolder extends ItemHolder {

    public AgendaTaskGroupHolder(LineItem task, View view) {
        super(task, view);
    }

    @Override
    public void bind(Context context) {
    }

    @Override
    public void init(View view) {
        // The base init must run first so that context is set before the button can open the
        // editor.
        super.init(view);
        view.findViewById(R.id.agenda_taskgroup).setTag(this);
        view.findViewById(R.id.agenda_taskgroup_add_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTask();
            }
        });
    }

    public AgendaTaskGroupHolder(LineItem task, View view, int i) {
        super(task, view);
    }
}
