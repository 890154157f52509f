/*
 * Agenda row for one calendar event on a date: it inflates the event-line layout, creates an
 * AgendaEventHolder and reports VIEW_TYPE_EVENT so that recycling keeps event views apart.
 * isFirstLine tells whether the row starts the list or directly follows a day header.
 */
package app.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Date;

import agenda.CalendarEvent;
import app.time.AppLog;
import ru.elvoro.organizer.trial.R;

public final class AgendaEventLine extends AgendaDateLine {
    public final CalendarEvent event;

    public AgendaEventLine(Date date, CalendarEvent event) {
        super(date);
        this.event = event;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.agenda_eventline, null);
    }

    @Override
    public ItemHolder createHolder(final View view) {
        return new AgendaEventHolder(this, view);
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_EVENT;
    }

    public CalendarEvent getEvent() {
        return event;
    }

    @Deprecated
    public String getLegacyText(Context context) {
        // The legacy accessor only logs an IllegalAccessError through AppLog and returns an empty
        // string.
        AppLog.logException(new IllegalAccessError("AgendaEventLine.getText"));
        return "";
    }

    public boolean isFirstLine() {
        return previous == null || previous instanceof AgendaDayLine;
    }
}
