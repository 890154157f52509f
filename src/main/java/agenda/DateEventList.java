/*
 * Keeps an ordered, linked list of agenda line items together with a date index of the day-header
 * lines in it. Every add, insert and removeAt updates both the list and the Hashtable, so
 * getEventByDate finds a day line without scanning.
 */
package agenda;

import java.util.Date;
import java.util.Hashtable;

public class DateEventList extends NodeList<app.agenda.LineItem> {

    /**
     * Keys are dates with the time-zone offset removed by keyOf; a later day line with the same
     * key replaces the earlier entry.
     */
    public final Hashtable<Date, app.agenda.AgendaDayLine> eventsByDate = new Hashtable<>();

    @Override
    public void clear() {
        super.clear();
        eventsByDate.clear();
    }

    @Override
    public synchronized void add(app.agenda.LineItem item) {
        super.add(item);
        indexEvent(item);
    }

    public final void indexEvent(app.agenda.LineItem item) {
        if (!(item instanceof app.agenda.AgendaDayLine)) {
            return;
        }
        app.agenda.AgendaDayLine dayLine = (app.agenda.AgendaDayLine)item;
        eventsByDate.put(keyOf(dayLine), dayLine);
    }

    /**
     * The date passed in must be normalized the same way keyOf normalizes keys, or the lookup
     * misses.
     */
    public app.agenda.AgendaDayLine getEventByDate(Date date) {
        return eventsByDate.get(date);
    }

    public final Date keyOf(app.agenda.AgendaDayLine dayLine) {
        return ru.elvoro.organizer.DateTimeUtils.removeTimeZoneOffset(dayLine.date);
    }

    @Override
    public synchronized void insert(app.agenda.LineItem item, int index) {
        super.insert(item, index);
        indexEvent(item);
    }

    @Override
    public synchronized app.agenda.LineItem removeAt(int index) {
        final app.agenda.LineItem item = get(index);
        if (item instanceof app.agenda.AgendaDayLine) {
            app.agenda.AgendaDayLine dayLine = (app.agenda.AgendaDayLine)item;
            eventsByDate.remove(keyOf(dayLine));
        }
        return super.removeAt(index);
    }

}
