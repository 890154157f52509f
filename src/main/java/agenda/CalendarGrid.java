/*
 * Lays out calendar cells in rows and columns around the date held in calendar. The constructor
 * sets the date and the default weekend days before calling refresh, which fills the cells and
 * then marks weekends. Subclasses decide how weekends are marked and may replace how cells are
 * filled. Changing the first day of week or the minimal days refreshes the cells, while changing
 * weekend days only re-marks them.
 */
package agenda;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

abstract public class CalendarGrid {
    public Calendar calendar;
    public final int rows, columns, cellCount;
    public final long stepMillis;
    public final CalendarDay[] cells;
    public final DateFormatSettings format;
    public HashSet<Integer> weekendDays;

    public CalendarGrid(int rows, int columns, final Date date, long stepMillis, final DateFormatSettings fmt) {
        this.rows = rows;
        this.columns = columns;
        // cells holds rows × columns entries, and fillCells fills every index.
        this.cellCount = rows * columns;
        this.stepMillis = stepMillis;
        this.cells = new CalendarDay[cellCount];
        this.weekendDays = new HashSet<>(columns);
        this.format = fmt;

        this.calendar = Calendar.getInstance(app.time.TimeZones.getDefault());
        setDate(date);

        initWeekendDays();
        // refresh needs calendar, the date and weekendDays to be ready, so this call must stay
        // last.
        refresh();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public int getFirstDayOfWeek() {
        return calendar.getFirstDayOfWeek();
    }

    public int getMinimalDaysInFirstWeek() {
        return calendar.getMinimalDaysInFirstWeek();
    }

    public DateFormatSettings getFormat() {
        return format;
    }

    public void refresh() {
        fillCells();
        markWeekends();
    }

    public void fillCells() {
        Calendar cursor;

        cursor = ru.elvoro.organizer.DateTimeUtils.createCalendarWithFields(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                0, 0, 0, 0);
        cursor.setFirstDayOfWeek(getFirstDayOfWeek());
        int mappedDate = getFirstDayOfWeek();
        // Slide mappedDate until it matches cursor's day of week.
        int offset = 0;
        // Finds the column of the cursor's weekday in a row that starts on the first day of week,
        // wrapping past columns back to 1. For example, a Monday (2) week start and a Wednesday
        // (4) cursor give offset 2; if nothing matches, offset stays 0.
        for (int i = 0; i < columns; i++) {
            if (mappedDate == cursor.get(Calendar.DAY_OF_WEEK)) {
                offset = i;
                break;
            } else if (++mappedDate > columns)
                mappedDate = 1;
        }

        // Fill cells from the cursor onward.
        Calendar tempDate = Calendar.getInstance(app.time.TimeZones.getDefault());
        tempDate.setFirstDayOfWeek(getFirstDayOfWeek());
        tempDate.setTime(cursor.getTime());
        // From offset to the end, each cell is one day after the previous one, starting at the
        // cursor's date.
        int index = offset;
        while (index < cellCount) {
            cells[index] = new CalendarDay(calendar.getTime(), tempDate.getTime());
            tempDate.add(Calendar.DATE, 1);
            index++;
        }

        // Fill cells before the cursor.
        tempDate.setTime(cursor.getTime());
        // Cells before offset are filled backwards, each one day earlier, so the example above
        // puts Monday and Tuesday in cells 0 and 1.
        index = offset - 1;
        while (index >= 0) {
            tempDate.add(Calendar.DATE, -1);
            cells[index] = new CalendarDay(calendar.getTime(), tempDate.getTime());
            index--;
        }
    }

    abstract public void markWeekends();


    /**
     * Sunday is always a weekend day; Saturday is added only when the week does not start on
     * Sunday.
     */
    public final void initWeekendDays() {
        weekendDays.clear();
        weekendDays.add(Calendar.SUNDAY);
        if (getFirstDayOfWeek() != Calendar.SUNDAY)
            weekendDays.add(Calendar.SATURDAY);
    }

    public void setDate(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public void setFirstDayOfWeek(int mappedDate) {
        // Refreshes only when the value changes, so setting the current value again does no work.
        if (mappedDate != calendar.getFirstDayOfWeek()) {
            calendar.setFirstDayOfWeek(mappedDate);
            refresh();
        }
    }

    public void setMinimalDaysInFirstWeek(int offset) {
        if (offset != calendar.getMinimalDaysInFirstWeek()) {
            calendar.setMinimalDaysInFirstWeek(offset);
            refresh();
        }
    }

    /**
     * Replaces the set with the given Calendar day numbers and re-marks the cells without
     * refilling them.
     */
    public void setWeekendDays(int[] array) {
        weekendDays.clear();
        for (int i : array) {
            weekendDays.add(i);
        }
        markWeekends();
    }
}
