/*
 * Supplies the month-based hooks that GridWidgetProvider needs for a month grid widget, with
 * WidgetCalendarPrefsActivity handed to the base constructor. getNow anchors the widget at the
 * first day of the current month, and shiftDate steps from a date in whole months. formatTitle
 * turns a date into a month name and year. createGridView and createGridModel build the drawing
 * view and the per-date model. All dates pass between these methods as millisecond values.
 */
package ru.elvoro.organizer.homescreenwidget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;

import agenda.CalendarEventItem;
import agenda.DateFormatSettings;

import app.calendar.grid.MonthGridView;
import app.core.ThemeColors;
import app.ui.CalendarGridBaseView;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.MonthNames;
import ru.elvoro.organizer.view.WidgetCalendarPrefsActivity;

import widget.GridWidgetProvider;

/**
 * Calendar month widget
 */
public class WidgetProviderCalendar_4x4 extends GridWidgetProvider<CalendarEventItem> {

    public WidgetProviderCalendar_4x4() {
        super(WidgetCalendarPrefsActivity.class, 0);
    }

    @Override
    public CalendarGridBaseView createGridView(Context context, AttributeSet attrs, int defStyle, ThemeColors colors,  Paint textPaint, int alpha) {
        // The attrs and defStyle arguments are not used here: the view is always built with null
        // attributes and style 0.
        return new MonthGridView(context, null, 0, colors, textPaint, alpha);
    }
    @Override
    public long getNow() {
        return DateTimeUtils.getFirstDayOfCurrentMonth().getTime();
    }
    @Override
    public String formatTitle(long selectedDate)
    {
        // A single offset-adjusted Date feeds both parts, so the month name and the four-digit
        // "yyyy" year always describe the same instant.
        final Date now = DateTimeUtils.addTimeZoneOffset(new Date(selectedDate));
        return MonthNames.formatMonth(now) + " " + new SimpleDateFormat("yyyy").format(now);
    }
    @Override
    public long shiftDate(final long date, int gotoDirection)
    {
        // gotoDirection is used directly as a month count, so -1 moves back one month and 1 moves
        // forward one.
        return DateTimeUtils.addMonths(date, gotoDirection);
    }
    @Override
    public CalendarEventItem createGridModel(long date, DateFormatSettings dfs, ThemeColors colors)
    {
        return CalendarEventItem.fromMillis(date, colors, dfs);
    }

}
