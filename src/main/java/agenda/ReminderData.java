package agenda;

/**
 * One reminder of an event, as a row of the calendar provider's reminders table: minutes before
 * the start and the alert method (type).
 */
public class ReminderData {
    public int id;
    public long eventId;
    public final long calendarId;
    public int minutes;
    public Integer type;

    public ReminderData(int id, long eventId, long calendarId, int minutes, Integer type) {
        this.id = id;
        this.eventId = eventId;
        this.calendarId = calendarId;
        this.minutes = minutes;
        this.type = type;
    }
}
