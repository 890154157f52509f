/*
 * Supplies the calendar events that fall between a start date and an end date.
 */
package agenda;

import java.util.Date;
import java.util.List;

public interface CalendarEventSource {
    List<agenda.CalendarEvent> getEvents(Date startDate, Date endDate);
}
