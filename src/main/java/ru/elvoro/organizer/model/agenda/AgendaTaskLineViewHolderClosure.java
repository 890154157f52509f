/*
 * Handles a task's completion checkbox. It updates the row's completion view, marks the task
 * completed or not and saves it, then refreshes the agenda and the home-screen widget. All-day
 * tasks and tasks already past due trigger a full agenda reload, while any other task only gets a
 * local update broadcast.
 */
package ru.elvoro.organizer.model.agenda;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;

import java.util.TimeZone;

import ru.elvoro.organizer.TimeProvider;
import ru.elvoro.organizer.WidgetProvider8;
import ru.elvoro.organizer.model.Task;
import ru.elvoro.organizer.model.storage.DataStore;

/**
 * Слушатель отметки выполнения задачи
 */
class AgendaTaskLineViewHolderClosure implements CompoundButton.OnCheckedChangeListener
{
    final AgendaTaskLineViewHolder holder;

    AgendaTaskLineViewHolderClosure(AgendaTaskLineViewHolder holder)
    {
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        holder.completionView.setCompleted(isChecked);

        final Task task = ((AgendaTaskLine) holder.getLine()).getTask();
        task.setCompleted(isChecked);
        DataStore.getInstance().save(task);

        // The due-time test below shifts the stored millis back by the default zone's raw offset
        // (daylight saving is ignored) before comparing them with now. A task with no due time
        // falls through to the broadcast.
        if (task.isAllDay())
        {
            AgendaLoader.getInstance().reload();
        }
        else if (task.getDueTime() != null
                && (task.getDueTime().getMillis() - TimeZone.getDefault().getRawOffset()) < TimeProvider.getNow().getTimeInMillis())
        {
            AgendaLoader.getInstance().reload();
        }
        else
        {
            // Only receivers registered with the local broadcast manager for this action are told
            // to update; the agenda is not reloaded.
            LocalBroadcastManager.getInstance(holder.context)
                    .sendBroadcast(new Intent("ru.elvoro.organizer.view.UpdateViewReceiver.UPDATE"));
        }

        // This is reached on every branch, so the widget is refreshed after every checkbox change.
        WidgetProvider8.update();
    }
}
