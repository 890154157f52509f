/*
 * Supplies calendar events for a date range from EventHelper, drawn from a given calendar list or,
 * by default, the calendars PreferenceHelper reports as selected.
 */
package agenda;

import java.util.Date;
import java.util.List;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.model.Calendar;

public class CalendarEventSource2 implements CalendarEventSource {
    public final List<Calendar> calendars;

    public CalendarEventSource2(List<Calendar> calendars2) {
        this.calendars = calendars2;
    }

    public CalendarEventSource2() {
        this.calendars = PreferenceHelper.getSelectedCalendars();
    }

    @Override
    public final List<CalendarEvent> getEvents(Date start, Date end) {
        // 86399999 ms is one day less one millisecond, so an end at midnight also takes in events
        // through the rest of that day.
        return EventHelper.queryEvents(start, new Date(end.getTime() + 86399999), this.calendars);
    }
}
