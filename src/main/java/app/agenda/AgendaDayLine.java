/*
 * Agenda day header row for one date: it inflates the day-line layout, attaches an AgendaDayHolder
 * and reports VIEW_TYPE_DAY. formatTitle gives the same full-date text the holder shows, without
 * needing an instance.
 */
package app.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Date;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

public final class AgendaDayLine extends AgendaDateLine {
    public AgendaDayLine(Date date) {
        super(date);
    }

    public static CharSequence formatTitle(Context context, Date date) {
        return DateTimeUtils.formatFullDate(context, date);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.agenda_dayline, null);
    }

    @Override
    public ItemHolder createHolder(final View view) {
        return new AgendaDayHolder(this, view);
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE_DAY;
    }
}
