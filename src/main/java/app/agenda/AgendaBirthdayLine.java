/*
 * Agenda row for a contact's birthday on a given date, inflating the contact-line layout and
 * pairing it with a BirthdayHolder that binds the EventSummary. It reports VIEW_TYPE_BIRTHDAY so
 * only birthday views are recycled for it.
 */
package app.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Date;

import agenda.EventSummary;
import app.time.AppLog;
import ru.elvoro.organizer.trial.R;

public final class AgendaBirthdayLine extends AgendaDateLine {
    public final EventSummary birthday;

    public AgendaBirthdayLine(Date date, EventSummary birthday) {
        super(date);
        this.birthday = birthday;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.agenda_contactline, null);
    }

    @Override
    public ItemHolder createHolder(final View view) {
        return new BirthdayHolder(this, view);
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_BIRTHDAY;
    }

    public EventSummary getBirthday() {
        return birthday;
    }

    @Deprecated
    public String getLegacyText(Context context) {
        // The legacy accessor only records an IllegalAccessError through AppLog and returns an
        // empty string.
        AppLog.logException(new IllegalAccessError("AgendaBirthdayLine.getText"));
        return "";
    }

    public boolean isFirstLine() {
        // True when nothing precedes this row in the linked list or the row before it is a day
        // header.
        return previous == null || previous instanceof AgendaDayLine;
    }
}
