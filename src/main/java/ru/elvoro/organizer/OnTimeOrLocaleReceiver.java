/*
 * Responds to a clock, zone or locale change by rebuilding what depends on them. It reschedules
 * the midnight alert, resets sort order and month-name formatting, then redraws widgets, the
 * agenda list and the begin-time view.
 */
package ru.elvoro.organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import agenda.SortOrder;

import app.agenda.AgendaList;

import widget.BaseWidgetProvider;

import ru.elvoro.organizer.view.BeginTimeView;

public class OnTimeOrLocaleReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Calendar.getInstance().getTimeZone().getDisplayName();

        OnMidnightAlertReceiver.reschedule(context);

        SortOrder.reset();
        MonthNames.initFormatter();

        BaseWidgetProvider.updateAllWidgets(context);

        AgendaList agendaList = AgendaList.instance;
        // The agenda list is refreshed only when an instance is set.
        if (agendaList != null)
            agendaList.refreshAsync(false);

        BaseWidgetProvider.refreshAllWidgets(context);

        BeginTimeView.updateTimeView(context);
    }
}
