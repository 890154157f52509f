/*
 * A calendar grid with a one-day step that also keeps a localized weekday name per column and a
 * week-of-year number per row. refresh recomputes both after the base grid refreshes. markWeekends
 * flags off-day cells by their column.
 */
package agenda;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.time.TimeZones;
import ru.elvoro.organizer.DateTimeUtils;

public class WeekHeaderData extends CalendarGrid {

    public static final int PERIOD_LENGTH = 6;
    public static final int DAYS_PER_WEEK = 7;
    public int[] weekNumbers;
    public String[] dayNames;

    public WeekHeaderData(final Date date, DateFormatSettings settings) {
        super(PERIOD_LENGTH, DAYS_PER_WEEK, date, DateUtils.DAY_IN_MILLIS, settings);
    }

    @Override
    public void refresh() {
        super.refresh();
        computeDayNames();
        computeWeekNumbers();
    }

    @Override
    public void markWeekends() {
        final boolean[] offDays = new boolean[columns];
        // Columns start at the first weekday and wrap from 7 back to 1, Calendar's Saturday and
        // Sunday values. With seven columns and Monday (2) first, a weekend of 7 and 1 marks
        // columns 5 and 6.
        int day = getFirstDayOfWeek();
        for (int i = 0; i < columns; i++) {
            offDays[i] = weekendDays.contains(day++);
            if (day > 7) {
                day = 1;
            }
        }

        for (int i = 0; i < cells.length; ++i) {
            final int column = i % columns;
            cells[i].isOffDay = offDays[column];
        }
    }

    public String getDayName(int column) {
        return dayNames[column];
    }

    public final void computeWeekNumbers() {
        weekNumbers = new int[rows];
        // Starts from the first day of the current month at midnight, so row 0 gets that date's
        // week, and each row then steps forward by a full row of days.
        Calendar week = DateTimeUtils.createCalendarWithFields(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                1, 0, 0 , 0, 0);
        week.setFirstDayOfWeek(getFirstDayOfWeek());
        week.setMinimalDaysInFirstWeek(getMinimalDaysInFirstWeek());
        for (int i = 0; i < rows; i++) {
            weekNumbers[i] = week.get(Calendar.WEEK_OF_YEAR);
            week.add(Calendar.DATE, columns);
        }
    }

    public final void computeDayNames() {
        dayNames = new String[columns];
        Calendar calendar = (Calendar) this.calendar.clone();
        int firstDay = calendar.getFirstDayOfWeek();
        DateFormat simpleDateFormat = new SimpleDateFormat("EE", format.getLocale());
        simpleDateFormat.setTimeZone(TimeZones.getDefault());
        for (int i = 0; i < columns; i++) {
            String dayName = simpleDateFormat.format(calendar.getTime());
            // Column of this weekday relative to the first day of the week
            int index = calendar.get(Calendar.DAY_OF_WEEK) - firstDay;
            if (index < 0) {
                index += columns;
            }
            dayNames[index] = dayName;
            calendar.add(Calendar.DATE, 1);
        }
    }
}
