package ru.elvoro.organizer.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import agenda.EventSummary;
import agenda.SortOrder;

import ru.elvoro.organizer.DateTimeUtils;

/**
 * The contacts' birthdays and other contact events by day, for the birthday notifications. load()
 * reads them from the contacts (through SortOrder) for every repository made after it.
 */
public class EventRepository {
    private static List<EventSummary> events = new ArrayList<>();

    public static synchronized void load() {
        events = new SortOrder(0).getSummaries(DateTimeUtils.getTodayCalendar(), false);
    }

    /** The events whose anniversary falls on the given day. */
    public List<EventSummary> getEventsForDay(Calendar day) {
        List<EventSummary> dayEvents = new ArrayList<>();
        for (EventSummary event : events) {
            if (event.date.getMonth() == day.get(Calendar.MONTH) && event.date.getDate() == day.get(Calendar.DAY_OF_MONTH))
                dayEvents.add(event);
        }
        return dayEvents;
    }
}
