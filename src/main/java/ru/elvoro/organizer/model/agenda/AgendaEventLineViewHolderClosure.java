/*
 * Turns the row a user taps in an event's delete-choice list into a numeric delete code and stores
 * it on the event line it was created for. The mapping from row to code depends on whether a
 * "delete only this event" row is shown: that row sits at position 0 and pushes the other two rows
 * down by one.
 */
package ru.elvoro.organizer.model.agenda;

import android.view.View;
import android.widget.AdapterView;

/**
 * Слушатель выбора вида удаления события
 */
class AgendaEventLineViewHolderClosure implements AdapterView.OnItemClickListener
{
    final AgendaEventLineViewHolder holder;
    /**
     * When true the list has three rows (0→0, 1→2, 2→1); when false it has two rows (0→2, 1→1).
     */
    final boolean canDeleteOnlyThisEvent;
    final AgendaEventLine agendaEventLine;

    AgendaEventLineViewHolderClosure(AgendaEventLineViewHolder holder,
                                     boolean canDeleteOnlyThisEvent, AgendaEventLine agendaEventLine)
    {
        this.holder = holder;
        this.canDeleteOnlyThisEvent = canDeleteOnlyThisEvent;
        this.agendaEventLine = agendaEventLine;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions not handled below leave the code at 0; for example, position 2 in the two-row
        // list stores 0.
        int result = 0;
        if (canDeleteOnlyThisEvent)
        {
            switch (position)
            {
                case 0:
                    result = 0;
                    break;
                case 1:
                    result = 2;
                    break;
                case 2:
                    result = 1;
                    break;
            }
        }
        else
        {
            switch (position)
            {
                case 0:
                    result = 2;
                    break;
                case 1:
                    result = 1;
                    break;
            }
        }
        agendaEventLine.setDeleteChoice(result);
    }
}
