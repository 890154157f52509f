/*
 * Pages through weeks. Paging starts on the latest day, today included, that matches the
 * configured first weekday, and moves in fixed 7-day steps. Each page's grid comes from
 * DayPage.create and is shown in a MonthView.
 */
package app.calendar.grid;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

import agenda.DateFormatSettings;
import agenda.EventGrid;
import agenda.DayPage;

import app.core.ThemeColors;
import app.ui.AbstractCalendarView;
import app.ui.MonthView;

import ru.elvoro.organizer.DateTimeUtils;

public class WeekPagerAdapter extends BasePagerAdapter {

    public WeekPagerAdapter(DateFormatSettings settings) {
        super(settings);
    }

    public WeekPagerAdapter(DateFormatSettings settings, int unused) {
        super(settings);
    }

    public static long firstDayOfWeekMillis() {
        final int weekdayId = ru.elvoro.organizer.DateTimeUtils.getFirstDayOfWeek();
        final Calendar c = DateTimeUtils.getTodayUtcCalendar();
        // Walks back at most six days; for example, on a Thursday with weeks starting on Monday it
        // steps back three times. The loop ends only if weekdayId is a Calendar.DAY_OF_WEEK value.
        while (c.get(Calendar.DAY_OF_WEEK) != weekdayId) {
            c.add(Calendar.DATE, -1);
        }
        return c.getTimeInMillis();
    }


    public static long addWeeks(long firstDayOfWeek, int n) {
        // Plain millisecond arithmetic, so n may be negative and the weekday is kept without
        // calendar lookups.
        return firstDayOfWeek + DateUtils.WEEK_IN_MILLIS * n;
    }

    @Override
    public EventGrid createGrid(long startTimeMillis) {
        return DayPage.create(startTimeMillis, settings, ThemeColors.forCurrentTheme());
    }

    @Override
    public AbstractCalendarView createView(Context context) {
        return new MonthView(context);
    }


    @Override
    public long getStartMillis() {
        return firstDayOfWeekMillis();
    }

    @Override
    public long addPeriods(long oldPeriod, int periods) {
        return WeekPagerAdapter.addWeeks(oldPeriod, periods);
    }
}
