/*
 * Pages through single days. Paging starts from today's calendar as given by the UTC helper and
 * moves in fixed 24-hour steps, and each page's grid comes from AgendaModel and is shown in a
 * DayView.
 */
package app.calendar.grid;

import android.content.Context;
import android.text.format.DateUtils;

import agenda.AgendaModel;
import agenda.DateFormatSettings;
import agenda.EventGrid;

import app.ui.AbstractCalendarView;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.view.DayView;

public class DayPagerAdapter extends BasePagerAdapter {


    public DayPagerAdapter(DateFormatSettings settings) {
        super(settings);
    }

    public DayPagerAdapter(DateFormatSettings settings, int unused) {
        super(settings);
    }


    @Override
    public EventGrid createGrid(long startTimeMillis) {
        return AgendaModel.create(startTimeMillis, settings);
    }

    @Override
    public AbstractCalendarView createView(Context context) {
        return new DayView(context);
    }

    @Override
    public long getStartMillis() {
        return DateTimeUtils.getTodayUtcCalendar().getTimeInMillis();
    }

    @Override
    public long addPeriods(long oldPeriod, int periods) {
        // Adds days as plain milliseconds, so periods = -2 moves back 172,800,000 ms; no calendar
        // arithmetic is done, which keeps the result on midnight only where every day is
        // 86,400,000 ms long, as in UTC.
        return DateUtils.DAY_IN_MILLIS * periods + oldPeriod;
    }
}
