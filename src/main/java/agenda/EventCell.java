/*
 * Layout cell for one agenda event line, placed by its start and end as ratios of a given time
 * span. The constructor reads the line's event, adjusts its times, computes the ratios, calls init
 * and then setDetails, which fills the calendar, notes, reminder and read-only fields. clone
 * builds a cell from a null line and uses copyFrom to copy those fields onto it.
 */
package agenda;

import java.text.DateFormat;
import java.util.Date;

import app.agenda.AgendaEventLine;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.model.Calendar;

public class EventCell extends AgendaLayoutItem<AgendaEventLine>
{
	public boolean allDay;
	public long calendarId;
	public String calendarName;
	public String notes;
	public boolean hasReminders;
	public boolean readOnly;

	/**
	 * With a null line or event, the constructor does nothing beyond the parent constructor and
	 * leaves every field at its default; clone relies on this.
	 */
	public EventCell(final AgendaEventLine eventLine, final int color, final long startDate, final long endDate)
	{
		super(eventLine, startDate);
		if (item != null && item.event != null) {
			CalendarEvent event = item.event;
			Date begin = new Date(event.begin);
			Date end = new Date(event.end);
			if (!event.allDay) {	// only timed events get their time zone offset removed
				begin = DateTimeUtils.removeTimeZoneOffset(begin);
				end = DateTimeUtils.removeTimeZoneOffset(end);
			}
			final long eventStart = begin.getTime();
			// all-day events end at the start of the following day, so step back one millisecond
			final long eventEnd = event.allDay ? end.getTime() - 1 : end.getTime();
			final double eventStartRatio = ratio(startDate, eventStart, endDate);
			final double eventEndRatio = ratio(startDate, eventEnd, endDate);
			Calendar calendar = EventHelper.getCalendar(event.calendarId);
			init(color, eventStartRatio, eventEndRatio, eventStart, eventEnd, event.title, event.color);
			setDetails(event.allDay, calendar);
		}
	}

	@Override
	public AgendaLayoutItem clone()
	{
		EventCell result = new EventCell(null, 0, 0, 0);
		result.copyFrom(this);
		return result;
	}

	@Override
	public void copyFrom(final AgendaLayoutItem other)
	{
		super.copyFrom(other);
		// The cast is unchecked, so other must be an EventCell.
		EventCell ae = (EventCell) other;
		allDay = ae.allDay;
		calendarId = ae.calendarId;
		calendarName = ae.calendarName;
		notes = ae.notes;
		hasReminders = ae.hasReminders;
		readOnly = ae.readOnly;
	}

	/**
	 * Rebuilds Dates from the stored start and end, adds the time zone offset to both, and formats
	 * them as a range with the given time format.
	 */
	public String formatTime(final DateFormat timeFormat)
	{
		final Date begin = new Date(startMillis);
		final Date end = new Date(endMillis);
		return CalendarEvent.formatDateRange(DateTimeUtils.addTimeZoneOffset(begin), DateTimeUtils.addTimeZoneOffset(end), timeFormat, allDay, true, true);
	}
	
	public final void setDetails(boolean allDay, Calendar calendar) {
		this.allDay = allDay;
		// sortRank is set even when item is null; the remaining fields are filled only when a line
		// exists.
		sortRank = allDay ? HEIGHT_ONE : HEIGHT_TWO;
		if (item != null) {
			CalendarEvent event = item.event;
			itemId = event.id;
			if (calendar != null) {
				calendarId = calendar.calendarId;
				calendarName = calendar.title;
				if (calendarName == null) calendarName = "";
			} else {
				calendarId = 0;
				calendarName = "";
			}
			notes = event.description;
			if (notes == null) {
				notes = "";
			}
			hasReminders = EventHelper.hasReminders((int)itemId);
			// Read-only only when the event cannot be edited and its calendar is also not
			// writable.
			readOnly = !event.canEdit() && !event.isCalendarWritable();
		}
	}
}
