/*
 * Gathers layout entries for a calendar grid from an agenda list. reload walks each day the grid
 * covers and turns the task, event and birthday lines that follow that day's entry into layout
 * items. Each item is positioned relative to lastUpdate. The list is then committed with the
 * view's column count. The setters change the view and clear the entries, so reload has to run
 * again afterwards.
 */
package agenda;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

import app.agenda.AgendaBirthdayLine;
import app.agenda.AgendaEventLine;
import app.agenda.AgendaList;
import app.agenda.LineItem;
import app.agenda.TaskLineItem;
import app.core.ThemeColors;
import ru.elvoro.organizer.trial.R;

public abstract class EventGrid {

    public final EntryList entries;
    public final ThemeColors settings;
    public CalendarGrid view;
    /**
     * Time of the first cell when the entries were laid out; every added item measures its
     * position from it.
     */
    public long lastUpdate;

    public EventGrid(CalendarGrid view, ThemeColors settings) {
        this.view = view;
        this.entries = new EntryList();
        // Read from the view's first cell, so the view must already be assigned and its cells
        // filled.
        this.lastUpdate = getStartDate().getTime();
        this.settings = settings;
    }

    public void addAllDayEvent(AgendaBirthdayLine item) {
        // The colour falls back from the given settings to the current theme, and to 0 when
        // neither exists.
        int color = settings == null ? ThemeColors.forCurrentTheme() == null ? 0 : ThemeColors.forCurrentTheme().calendarBirthdayLineColor : settings.calendarBirthdayLineColor;
        entries.add(new PastEventRenderer(item, view.cellCount, lastUpdate, view.stepMillis, color));
    }

    public void addEvent(AgendaEventLine item) {
        entries.add(new EventCell(item, view.cellCount, lastUpdate, view.stepMillis));
    }

    public void addTimedEvent(TaskLineItem item, long dateMillis, String timeText) {
        entries.add(new TaskLayoutItem(item, dateMillis, view.cellCount, lastUpdate, view.stepMillis, timeText));
    }

    public void reset() {
        entries.clear();
    }

    public void reload(AgendaList items, Context context) {
        DateFormat timeFormat = null;
        String commaSuffix = "";
        if (context != null) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            commaSuffix = context.getString(R.string.comma) + " ";
        }

        // Cloned because the loop advances this date in place and must not move the first cell's
        // own date.
        Date occurrence = (Date) getStartDate().clone();
        long occurrenceMillis = occurrence.getTime();
        // Inclusive upper bound: cellCount whole days past the last date, minus one millisecond.
        long finalDate = getLastDate().getTime() + (getView().cellCount * DateUtils.DAY_IN_MILLIS) - 1;
        while (occurrenceMillis <= finalDate) {
            var current = items.findItemOn(occurrence);
            if (current != null) {
                // Walk the lines following the day's entry until a line of another kind is reached
                LineItem it = current.next;
                while (true) {
                    if (it instanceof TaskLineItem) {
                        TaskLineItem task = (TaskLineItem) it;
                        String timeText = context == null ? "" : task.getTask().formatReminders(timeFormat, commaSuffix);
                        addTimedEvent(task, occurrence.getTime(), timeText);
                    } else if (it instanceof AgendaEventLine) {
                        addEvent((AgendaEventLine) it);
                    } else if (it instanceof AgendaBirthdayLine) {
                        addAllDayEvent((AgendaBirthdayLine) it);
                    } else {
                        // Any other kind of line, or null at the end of the list, ends the day's
                        // group.
                        break;
                    }
                    it = it.getNext();
                }
            }
            // Steps a fixed 24 hours of milliseconds rather than a calendar day.
            occurrence.setTime(occurrence.getTime() + (1000 * 60 * 60 * 24));
            occurrenceMillis = occurrence.getTime();
        }

        // Passes true because the items were added day by day in ascending order.
        commit(true);
    }

    public CalendarGrid getView() {
        return view;
    }

    public EntryList getEntries() {
        return entries;
    }

    public Date getLastDate() {
        return view.getCalendar().getTime();
    }

    public Date getStartDate() {
        return view.cells[0].date;
    }

    public int getFirstDayOfWeek() {
        return view.getFirstDayOfWeek();
    }

    public Date getEndDate() {
        return view.cells[view.cellCount - 1].date;
    }

    public int getMinimalDaysInFirstWeek() {
        return view.getMinimalDaysInFirstWeek();
    }

    public void commit(boolean sorted) {
        entries.prepare(view);
        entries.setSorted(sorted);
        entries.setColumns(view.columns);
    }

    public void setStartDate(Date item) {
        view.setDate(item);
        // Read after setDate so it picks up the new first cell; entries positioned from the
        // previous start are then dropped.
        lastUpdate = getStartDate().getTime();
        reset();
    }

    public void setWeekMask(int[] hiddenDays) {
        view.setWeekendDays(hiddenDays);
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        view.setFirstDayOfWeek(firstDayOfWeek);
        // Changing the first weekday shifts the first cell, so the reference time is refreshed
        // before clearing.
        lastUpdate = getStartDate().getTime();
        reset();
    }

    public void setMinimalDaysInFirstWeek(int minimalDays) {
        view.setMinimalDaysInFirstWeek(minimalDays);
        reset();
    }
}
