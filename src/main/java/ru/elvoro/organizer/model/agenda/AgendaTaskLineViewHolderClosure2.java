/*
 * Stores a delete code on the task line when the user taps a row in the task's two-row
 * delete-choice list. Row 0 gives 0 and row 1 gives 2, and any other position leaves the default
 * 0.
 */
package ru.elvoro.organizer.model.agenda;

import android.view.View;
import android.widget.AdapterView;

/**
 * Слушатель выбора вида удаления задачи
 */
class AgendaTaskLineViewHolderClosure2 implements AdapterView.OnItemClickListener
{
    final AgendaTaskLineViewHolder holder;
    final AgendaTaskLine agendaEventLine;

    AgendaTaskLineViewHolderClosure2(AgendaTaskLineViewHolder holder, AgendaTaskLine agendaEventLine)
    {
        this.holder = holder;
        this.agendaEventLine = agendaEventLine;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        int result = 0;
        switch (position)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 2;
                break;
        }
        agendaEventLine.setDeleteChoice(result);
    }
}
