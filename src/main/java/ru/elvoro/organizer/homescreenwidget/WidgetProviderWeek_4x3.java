/*
 * Supplies the week-based hooks that GridWidgetProvider needs for a week widget, with
 * WidgetWeekPrefsActivity handed to the base constructor. getNow anchors the widget at the first
 * day of the current week through WeekPagerAdapter, and shiftDate moves from a date in whole
 * weeks. formatTitle renders a date plus its week-of-year number. createGridView builds a
 * MonthView for drawing and createGridModel builds a DayPage model for a date.
 */
package ru.elvoro.organizer.homescreenwidget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import agenda.DateFormatSettings;
import agenda.DayPage;

import app.calendar.grid.WeekPagerAdapter;
import app.core.ThemeColors;
import app.ui.CalendarGridBaseView;
import app.ui.MonthView;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.view.WidgetWeekPrefsActivity;

import widget.GridWidgetProvider;

/**
 * The widget's AppWidgetProvider.
 */
public class WidgetProviderWeek_4x3 extends GridWidgetProvider<DayPage> {
    /**
     * getDateInstance() uses the default style of the default locale, so title dates follow the
     * device's date conventions. Each provider instance holds its own formatter.
     */
    public final DateFormat dateFormat = DateFormat.getDateInstance();

    public WidgetProviderWeek_4x3() {
        super(WidgetWeekPrefsActivity.class, 0);
    }

    @Override
    public CalendarGridBaseView createGridView(Context context, AttributeSet attrs, int defStyle, ThemeColors colors, Paint textPainter, int alpha) {
        // Unlike the month provider, this one passes the caller's attrs and defStyle on to the
        // view.
        return new MonthView(context, attrs, defStyle, colors, textPainter, alpha);
    }
    @Override
    public long getNow() {
        return WeekPagerAdapter.firstDayOfWeekMillis();
    }
    @Override
    public String formatTitle(long selectedDate)
    {
        // The title is the formatted date followed by the week number in brackets, for example
        // "<date> [12]" for week 12. Both parts are computed from the same offset-adjusted
        // instant.
        return String.format(
                Locale.getDefault(),
                "%s [%d]",
                dateFormat.format(DateTimeUtils.addTimeZoneOffset(new Date(selectedDate))),
                DateTimeUtils.getWeekOfYear(DateTimeUtils.addTimeZoneOffset(new Date(selectedDate)).getTime()));
    }
    @Override
    public long shiftDate(final long date, int gotoDirection)
    {
        // gotoDirection is used as a week count, so 1 moves one week forward and -2 moves two
        // weeks back.
        return WeekPagerAdapter.addWeeks(date, gotoDirection);
    }
    @Override
    public DayPage createGridModel(long date, DateFormatSettings dfs, ThemeColors colors)
    {
        return DayPage.create(date, dfs, colors);
    }

}
