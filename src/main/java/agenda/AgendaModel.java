/*
 * Holds one day's agenda on an hourly grid. reload clears the model and sorts the items collected
 * from AgendaList. Timed events become EventCell entries in eventQueue, placed by the grid's cell
 * count and step, while all-day events, tasks and birthdays go to the events list; any other item
 * kind is dropped.
 */
package agenda;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgendaModel extends EventGrid {
    public final List<app.agenda.LineItem> events = new ArrayList<>();

    public final EntryList eventQueue = new EntryList();

    /**
     * The view is an HourGrid for the given date, and the colours come from the current theme.
     */
    public AgendaModel(final Date date, final agenda.DateFormatSettings fmt) {
        super(new agenda.HourGrid(date, fmt), app.core.ThemeColors.forCurrentTheme());
    }

    @Override
    public void addEvent(app.agenda.AgendaEventLine event) {
        eventQueue.add(new agenda.EventCell(event, view.cellCount, lastUpdate, view.stepMillis));
    }

    @Override
    public void reset() {
        super.reset();
        events.clear();
    }

    @Override
    public void reload(app.agenda.AgendaList data, Context context) {
        // The start date is copied before reset() runs, so the collection below uses the value
        // held before the reset.
        final Date startDate = (Date) getStartDate().clone();
        reset();
        final List<app.agenda.LineItem> tmpEvents = new ArrayList<>();
        app.agenda.AgendaList.collectAfter(tmpEvents, startDate);
        for (app.agenda.LineItem event : tmpEvents) {
            if (event instanceof app.agenda.AgendaEventLine) {
                app.agenda.AgendaEventLine eventLine = (app.agenda.AgendaEventLine) event;
                if (eventLine.event.allDay) {
                    events.add(event);
                } else {
                    addEvent(eventLine);
                }
            } else if (event instanceof app.agenda.TaskLineItem) {
                events.add(event);
            } else if (event instanceof app.agenda.AgendaBirthdayLine) {
                events.add(event);
            }
        }
    }

    public agenda.HourGrid getHourGrid() {
        return (agenda.HourGrid) view;
    }

    /**
     * Sets the model's index, week mask and offset from DateTimeUtils' first day of week, weekend
     * days and minimum days in the first week.
     */
    public static AgendaModel create(long date, final DateFormatSettings format) {
        final AgendaModel model = new AgendaModel(new Date(date), format);
        model.setFirstDayOfWeek(ru.elvoro.organizer.DateTimeUtils.getFirstDayOfWeek());
        model.setWeekMask(ru.elvoro.organizer.DateTimeUtils.getWeekendDays());
        model.setMinimalDaysInFirstWeek(ru.elvoro.organizer.DateTimeUtils.getMinDaysInFirstWeek());
        return model;
    }

    public List<app.agenda.LineItem> getEvents() {
        return events;
    }

    public EntryList getEventQueue() {
        return eventQueue;

    }
}
