/*
 * An EventGrid over a WeekHeaderData view; fromMillis builds one and applies the week settings
 * from DateTimeUtils.
 */
package agenda;

import java.util.Date;

import app.core.ThemeColors;
import ru.elvoro.organizer.DateTimeUtils;

public class CalendarEventItem extends EventGrid {
    public CalendarEventItem(Date date, ThemeColors settings, DateFormatSettings dateFormatSettings) {
        super(new WeekHeaderData(date, dateFormatSettings), settings);
    }

    public static CalendarEventItem fromMillis(long timeMillis, ThemeColors settings, DateFormatSettings dateFormatSettings) {
        var item = new CalendarEventItem(new Date(timeMillis), settings, dateFormatSettings);
        // Each setter clears the entries, so these run before any reload; setFirstDayOfWeek also moves
        // lastUpdate to the new first cell.
        item.setFirstDayOfWeek(DateTimeUtils.getFirstDayOfWeek());
        item.setWeekMask(DateTimeUtils.getWeekendDays());
        item.setMinimalDaysInFirstWeek(DateTimeUtils.getMinDaysInFirstWeek());

        return item;
    }

    public WeekHeaderData getWeekView() {
        return (WeekHeaderData) getView();
    }
}
