/*
 * Represents one cell of a calendar grid: its date, the month it belongs to, its label and its
 * flags. The two-date constructor builds day cells, and the one-date constructor builds cells
 * whose hour is kept.
 */
package agenda;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarDay {
    public int left, top, right, fillColor, bottom;
    public String label;
    public boolean inCurrentMonth, isOffDay;
    public Date date;
    public Date monthStart;
    public int eventCount = 0;

    /**
     * monthStart is the first of the month at midnight in the default zone, while date is cut to
     * midnight in UTC. inCurrentMonth compares year and month across these two calendars, and the
     * label is the UTC day of the month, for example 31 for any time on 31 March UTC.
     */
    public CalendarDay(Date monthStart, Date date) {
        Calendar cal = Calendar.getInstance(app.time.TimeZones.getDefault());
        cal.setTime(monthStart);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.monthStart = cal.getTime();
        Object[] objects = new Object[1];
        Calendar utcCal = Calendar.getInstance(app.time.TimeZones.getZone("UTC"));
        utcCal.setTime(date);
        utcCal.set(Calendar.HOUR_OF_DAY, 0);
        utcCal.set(Calendar.MINUTE, 0);
        utcCal.set(Calendar.SECOND, 0);
        utcCal.set(Calendar.MILLISECOND, 0);
        this.date = utcCal.getTime();

        objects[0] = utcCal.get(Calendar.DATE);
        label = String.format(Locale.getDefault(), "%d", objects);
        inCurrentMonth = cal.get(Calendar.YEAR) == utcCal.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == utcCal.get(Calendar.MONTH);
    }

    /**
     * Unlike the other constructor, this one keeps the hour of date, which HourGrid relies on for
     * its hourly cells; label starts empty and inCurrentMonth is always true.
     */
    public CalendarDay(Date monthDate) {
        Calendar cal = Calendar.getInstance(app.time.TimeZones.getDefault());
        cal.setTime(monthDate);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        monthStart = cal.getTime();

        cal = Calendar.getInstance(app.time.TimeZones.getZone("UTC"));
        cal.setTime(monthDate);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.date = cal.getTime();
        label = "";
        inCurrentMonth = true;
    }

    @Override
    public String toString() {
        return label;
    }

}
