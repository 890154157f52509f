/*
 * Splits one day into a single row of 24 hourly cells. The superclass constructor calls refresh,
 * which dispatches to these overrides, so the cells are filled during construction. Labels use the
 * system time format in the default zone.
 */
package agenda;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class HourGrid extends CalendarGrid {
    public static final int HOURS_PER_DAY = 24;

    public HourGrid(Date date, DateFormatSettings fmt) {
        super(1, HOURS_PER_DAY, date, DateUtils.HOUR_IN_MILLIS, fmt);
    }

    @Override
    public void refresh() {
        fillCells();
        markWeekends();
    }

    @Override
    public void fillCells() {
        Calendar cal = ru.elvoro.organizer.DateTimeUtils.createCalendarWithFields(
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0, 0);
        final DateFormat tf = android.text.format.DateFormat.getTimeFormat(ru.elvoro.organizer.OrganizerApplication.getContext());
        tf.setTimeZone(app.time.TimeZones.getDefault());
        // Each cell starts at the day's midnight plus i hours, so cell 13 starts at 13:00.
        for (int i = 0; i < HOURS_PER_DAY; i++) {
            cells[i] = new CalendarDay(cal.getTime());
            cells[i].label = tf.format(cells[i].date);
            cal.add(Calendar.HOUR, 1);
        }
    }

    @Override
    public void markWeekends() {
        // The whole row belongs to one day, so every cell gets the same off-day flag from that
        // day's weekday.
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        for (CalendarDay cell : cells) {
            cell.isOffDay = weekendDays.contains(dayOfWeek);
        }
    }
}
