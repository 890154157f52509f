package app.agenda;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import agenda.CalendarEvent;
import agenda.CalendarEventSource;
import agenda.EventSummary;
import agenda.SummaryProvider;
import agenda.TaskItem;
import app.account.TaskRepository;
import app.time.Callback;
import ru.elvoro.organizer.DateTimeUtils;

/**
 * Builds the agenda's lines for a range of days (local midnights). Each day gives its day line
 * (AgendaDayLine) followed by the day's birthdays, events and tasks, in that order; today also gets
 * the overdue tasks before its own, and the tasks without a date come just above today's day line
 * under an UndatedTaskGroup. Events and tasks come in the order their sources give them. A query
 * keeps only the items whose text holds it (ignoring case). The window (DayFiller) decides which
 * days enter the result and reports the index of today's day line.
 */
public final class AgendaBuilder {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private AgendaBuilder() {
    }

    /** Decides how a day enters the agenda. */
    public abstract static class DayFiller {
        public DayFiller(final int ignored) {
        }

        /** Adds the day line of start and the day's items; marks where today's day line lands. */
        public void fill(final Calendar start, final List<LineItem> items, final List<LineItem> result, final Callback<Integer> startIndex, final Calendar today) {
            if (start.getTimeInMillis() == today.getTimeInMillis()) {
                startIndex.set(result.size());
            }
            result.add(new AgendaDayLine(start.getTime()));
            result.addAll(items);
        }
    }

    public static ArrayList<LineItem> build(final Calendar from, final Calendar to, final CalendarEventSource events, final TaskRepository tasks,
                                            final SummaryProvider birthdays, final boolean readContacts, final boolean showCompleted,
                                            final DayFiller window, final String query, final Callback<Integer> pos) {
        final ArrayList<LineItem> result = new ArrayList<>();
        if (from.after(to)) {
            return result;
        }
        final String needle = query == null || query.isEmpty() ? null : query.toLowerCase();
        final Calendar today = DateTimeUtils.getTodayCalendar();
        final long utcToday = DateTimeUtils.removeTimeZoneOffset(today.getTime()).getTime();
        final Date utcFrom = DateTimeUtils.removeTimeZoneOffset(from.getTime());
        final Date utcTo = DateTimeUtils.removeTimeZoneOffset(to.getTime());

        final List<CalendarEvent> eventList = events.getEvents(from.getTime(), to.getTime());
        final ArrayList<TaskItem> dated = new ArrayList<>(showCompleted ? tasks.getTasksInRange(utcFrom, utcTo) : tasks.getIncompleteInRange(utcFrom, utcTo));
        tasks.addRecurrences(dated, utcFrom, utcTo, false, false);
        final List<EventSummary> summaries = readContacts ? birthdays.getSummaries(from, false) : Collections.<EventSummary>emptyList();

        for (final Calendar day = (Calendar) from.clone(); !day.after(to); day.add(Calendar.DATE, 1)) {
            final long dayStart = day.getTimeInMillis();
            final Date utcDay = DateTimeUtils.removeTimeZoneOffset(day.getTime());
            final List<LineItem> items = new ArrayList<>();
            final Calendar anniversary = Calendar.getInstance();
            for (final EventSummary birthday : summaries) {
                anniversary.setTime(birthday.getDate());
                if (anniversary.get(Calendar.MONTH) == day.get(Calendar.MONTH) && anniversary.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)
                        && holds(needle, birthday.displayName, birthday.typeLabel)) {
                    items.add(new AgendaBirthdayLine(utcDay, birthday));
                }
            }
            for (final CalendarEvent event : eventList) {
                // all-day events are kept in UTC days, timed ones in local days
                final long start = event.allDay ? utcDay.getTime() : dayStart;
                if (event.begin < start + DAY && (event.end > start || event.begin >= start)
                        && holds(needle, event.getTitle(), event.getDescription(), event.getLocation())) {
                    items.add(new AgendaEventLine(day.getTime(), event));
                }
            }
            final boolean isToday = dayStart == today.getTimeInMillis();
            if (isToday) {
                addTasks(items, showCompleted ? tasks.getExpandedOverdue(utcDay) : tasks.getExpandedPastIncomplete(utcDay), needle);
                final List<LineItem> undated = new ArrayList<>();
                addTasks(undated, showCompleted ? tasks.getUndatedTasks() : tasks.getUndatedIncomplete(), needle);
                if (!undated.isEmpty()) {
                    result.add(new UndatedTaskGroup());
                    result.addAll(undated);
                }
            }
            final List<TaskItem> dayTasks = new ArrayList<>();
            for (final TaskItem task : dated) {
                // a past task that is not done (or was done today) shows with today's overdue tasks
                if (task.getDue().getValue() == utcDay.getTime() && (dayStart >= today.getTimeInMillis()
                        || task.isCompleted() && task.getTask().getCompleted().getValue() < utcToday)) {
                    dayTasks.add(task);
                }
            }
            addTasks(items, dayTasks, needle);
            window.fill(day, items, result, pos, today);
        }
        return result;
    }

    private static void addTasks(final List<LineItem> items, final List<TaskItem> tasks, final String needle) {
        for (final TaskItem task : tasks) {
            if (holds(needle, task.getTitle(), task.getExtraNotes())) {
                items.add(new TaskLineItem(task));
            }
        }
    }

    private static boolean holds(final String needle, final String... texts) {
        if (needle == null) {
            return true;
        }
        for (final String text : texts) {
            if (text != null && text.toLowerCase().contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
