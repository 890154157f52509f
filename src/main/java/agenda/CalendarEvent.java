/*
 * Holds a calendar event's fields as a mutable bean and turns its times into display text. Most
 * setters that change stored event data also set dirty, while begin, end, organizer, color key,
 * last date and attendee data do not. begin and end bound the shown instance. getEffectiveStart
 * and getEffectiveEnd clip that instance to a one-day cell, and isAllDayAt and formatTimeRange
 * build on the clipping. The static formatters take Date or millisecond values and return plain
 * strings or spannables with bold time parts.
 */
package agenda;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.time.Callback;
import app.time.DurationUtils;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.trial.R;

/**
 * One event or event instance of the calendar provider (EventHelper reads and writes it); color is
 * the display colour, begin and end are the instance's bounds.
 */
public final class CalendarEvent {
    /**
     * Start of the shown instance in epoch milliseconds, and null until set. The clipping and
     * formatting methods unbox it, so they need it set.
     */
    public Long begin = null;
    public boolean allDay;
    public long calendarId;
    public String title;
    public String location;
    /**
     * Empty by default. canEdit treats only a null organizer as matching any owner, so an empty
     * one must equal the owner account.
     */
    public String organizer = "";
    public boolean guestsCanModify = true;
    public Long dtStart = null;
    /**
     * End of the shown instance, paired with begin and also unboxed by the clipping methods.
     */
    public Long end = null;
    public String duration = null;
    public String rrule = null;
    public String timeZone;
    public Long dtEnd = null;
    public Long originalInstanceTime;
    public String description = null;
    public Long lastDate = null;
    public String originalSyncId;
    public boolean hasAttendeeData = false;
    public long id;
    public int color = 0;
    public String colorKey = null;
    /**
     * Set by the setters below when stored data changes, and cleared only through setDirty.
     */
    public boolean dirty = false;

    public CalendarEvent() {}

    /**
     * A null title becomes "". All-day events get the UTC zone and others the device default. A
     * missing dtEnd makes end equal the start, giving a zero-length instance.
     */
    public CalendarEvent(long id2, long calendarId2, String title2, Long dtStart2, Long dtEnd2, boolean allDay2, int color) {
        this();
        this.id = id2;
        this.calendarId = calendarId2;
        this.title = title2 == null ? "" : title2;
        this.dtStart = dtStart2;
        this.dtEnd = dtEnd2;
        this.allDay = allDay2;
        this.timeZone = allDay2 ? "UTC" : TimeZone.getDefault().getID();
        this.color = color;
        this.begin = dtStart;
        this.end = dtEnd2 != null ? dtEnd2 : dtStart2;
    }

    public Long getBegin() {
        return this.begin;
    }

    public void setBegin(Long begin2) {
        this.begin = begin2;
    }

    public boolean isAllDay() {
        return this.allDay;
    }

    public void setAllDay(boolean allDay2) {
        // Marks dirty only when the value actually changes.
        if (allDay2 != this.allDay) {
            this.allDay = allDay2;
            this.dirty = true;
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String name) {
        this.title = name;
        this.dirty = true;
    }

    public Long getOriginalInstanceTime() {
        return this.originalInstanceTime;
    }

    public void setOriginalInstanceTime(Long originalInstanceTime2) {
        this.originalInstanceTime = originalInstanceTime2;
        this.dirty = true;
    }

    public long getCalendarId() {
        return this.calendarId;
    }

    public void setCalendarId(long calendarId2) {
        this.calendarId = calendarId2;
        this.dirty = true;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location2) {
        this.location = location2;
        this.dirty = true;
    }

    public String getOrganizer() {
        return this.organizer;
    }

    public void setOrganizer(String organizer2) {
        this.organizer = organizer2;
    }

    public void setGuestsCanModify(boolean guestsCanModify2) {
        this.guestsCanModify = guestsCanModify2;
    }

    /**
     * Requires the calendar to exist, to be writable or allow guest edits, and the organizer to be
     * null or to equal the calendar's owner account, ignoring case.
     */
    public boolean canEdit() {
        ru.elvoro.organizer.model.Calendar calendar = EventHelper.getCalendar(this.calendarId);
        return calendar != null && (calendar.isWritable() || this.guestsCanModify) && (this.organizer == null || this.organizer.equalsIgnoreCase(calendar.ownerAccount));
    }

    public boolean isCalendarWritable() {
        ru.elvoro.organizer.model.Calendar calendar = EventHelper.getCalendar(this.calendarId);
        return calendar != null && calendar.isWritable();
    }

    public Long getDtStart() {
        return this.dtStart;
    }

    public void setDtStart(Long dtStart2) {
        // dtStart2 must not be null, because equals is called on it. An equal value leaves dirty
        // untouched.
        if (!dtStart2.equals(this.dtStart)) {
            this.dtStart = dtStart2;
            this.dirty = true;
        }
    }

    public void setDtEnd(Long dtEnd2) {
        // Null to null does nothing. Any other change, including a change to null, marks dirty.
        if (dtEnd2 != null || this.dtEnd != null) {
            if (dtEnd2 == null || !dtEnd2.equals(this.dtEnd)) {
                this.dtEnd = dtEnd2;
                this.dirty = true;
            }
        }
    }

    public Long getDtEnd() {
        return this.dtEnd;
    }

    public Long getEnd() {
        return this.end;
    }

    public void setEnd(Long end2) {
        this.end = end2;
    }

    public String getDuration() {
        return this.duration;
    }

    public void setDuration(String duration2) {
        this.duration = duration2;
        this.dirty = true;
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description2) {
        this.description = description2;
        this.dirty = true;
    }

    public boolean hasRecurrence() {
        return this.rrule != null;
    }

    public String getRrule() {
        return this.rrule;
    }

    public void setRrule(String rrule2) {
        this.rrule = rrule2;
        this.dirty = true;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(String timeZone2) {
        // A null zone is refused with a NullPointerException before any state changes.
        if (timeZone2 == null) {
            throw new NullPointerException();
        }
        this.timeZone = timeZone2;
        this.dirty = true;
    }

    public Long getLastDate() {
        return this.lastDate;
    }

    public void setLastDate(Long lastDate2) {
        this.lastDate = lastDate2;
    }

    public boolean hasAttendeeData() {
        return this.hasAttendeeData;
    }

    public void setHasAttendeeData(boolean hasAttendeeData2) {
        this.hasAttendeeData = hasAttendeeData2;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id2) {
        this.id = id2;
        this.dirty = true;
    }

    public int getColor() {
        return this.color;
    }

    public String getOriginalSyncId() {
        return this.originalSyncId;
    }

    public void setOriginalSyncId(String originalSyncId2) {
        this.originalSyncId = originalSyncId2;
        this.dirty = true;
    }

    @Nullable
    public String getColorKey() {
        return this.colorKey;
    }

    public void setColorKey(@Nullable String colorKey2) {
        this.colorKey = colorKey2;
    }

    /** Whether the event has guests, to whom a reply can be mailed. */
    public boolean canEmailGuests() {
        return hasAttendeeData;
    }

    /** Whether the event's calendar lets this account change its events. */
    public boolean isEditable() {
        ru.elvoro.organizer.model.Calendar calendar = EventHelper.getCalendar(calendarId);
        return calendar != null && calendar.isWritable();
    }

    /** Whether the calendar's owner account organizes the event. */
    public boolean isOrganizer() {
        ru.elvoro.organizer.model.Calendar calendar = EventHelper.getCalendar(calendarId);
        // Unlike canEdit, a null organizer gives false here.
        return calendar != null && organizer != null && organizer.equalsIgnoreCase(calendar.ownerAccount);
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty2) {
        // This is the only way to clear the flag.
        this.dirty = dirty2;
    }

    public static String formatDateRangeDefault(Date eventStart, Date eventEnd, DateFormat df, boolean explicitAlignment) {
        return formatDateRange(eventStart, eventEnd, df, explicitAlignment, true, true);
    }

    public static String formatDateRange(Date eventStart, Date eventEnd, DateFormat df, boolean explicitAlignment, boolean spaced, boolean enclosed) {
        String result = "";
        String dateSeparator = spaced ? " – " : "–";
        // Only same-day ranges without explicit alignment produce text. For example, 09:00 to
        // 10:30 formatted "HH:mm", spaced and enclosed, gives "[09:00 – 10:30]", while a range
        // crossing midnight gives "".
        if (!explicitAlignment && DateTimeUtils.isSameDay(eventStart, eventEnd)) {
            result = df.format(eventStart) + dateSeparator + df.format(eventEnd);
            if (enclosed) {
                result = "[" + result + "]";
            }
        }
        return result;
    }

    public static String formatBracketed(Date date, DateFormat df, boolean explicitAlignment, boolean alignToEventSize) {
        String result = "";
        // With explicit alignment the result stays empty. Otherwise it is the formatted date,
        // bracketed only when alignToEventSize is set.
        if (!explicitAlignment) {
            result = df.format(date);
            if (alignToEventSize) {
                result = "[" + result + "]";
            }
        }
        return result;
    }

    @Nullable
    public String formatTimeRange(Context context, long cellStart, Callback<Date> fullDate) {
        // An event that covers the whole cell reports null to the callback and yields no time
        // text.
        if (isAllDayAt(cellStart)) {
            fullDate.onResult(null);
            return null;
        }
        // Both ends are clipped to the cell. An event from 22:00 to 02:00 shows 22:00 to 00:00 in
        // the first day's cell and 00:00 to 02:00 in the next.
        Date start = new Date(getEffectiveStart(cellStart));
        Date end = new Date(getEffectiveEnd(cellStart));
        // The callback receives the clipped start before the string is returned.
        fullDate.onResult(start);
        return String.format("%s%s%s", android.text.format.DateFormat.getTimeFormat(context).format(start), context.getString(R.string.agenda_time_time_separator), android.text.format.DateFormat.getTimeFormat(context).format(end));
    }

    public static CharSequence formatTimeSpannable(Context context, String dateFormat, Date date, boolean showDate, boolean colorize) {
        String time = android.text.format.DateFormat.getTimeFormat(context).format(date);
        if (showDate) {
            String result = DateTimeUtils.formatWithPattern(dateFormat, date);
            int sepLoc = result.length();
            SpannableString spannable = new SpannableString(result + " " + time);
            // StyleSpan(1) is Typeface.BOLD. Starting at sepLoc + 1 skips the space, so only the
            // time is bold.
            if (colorize) {
                spannable.setSpan(new StyleSpan(1), sepLoc + 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }
        else {
            SpannableString spannable =  new SpannableString(time);
            if (colorize) {
                spannable.setSpan(new StyleSpan(1), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }
    }

	public static CharSequence formatWhen(Context context, String dateFormat, long eventStart, long eventEnd, boolean allDay, String duration, boolean hasRecurrence) {
		Date start = new Date(eventStart);
		// Recurring events take their end from the duration added to the start, not from eventEnd.
		Date end = hasRecurrence ? new Date(eventStart + DurationUtils.toMillis(duration)) : new Date(eventEnd);

		final String startDateStr = DateTimeUtils.formatWithPattern(dateFormat, start);

		if (allDay) {
			// All-day spans of up to one day show only the start date. Longer spans show the day
			// before the end on a second line, so Monday 00:00 to Wednesday 00:00 reads Monday to
			// Tuesday.
			final boolean singleDay = end.getTime() - start.getTime() <= DateUtils.DAY_IN_MILLIS;
			return singleDay ? startDateStr
					: String.format("%s%s\n%s", startDateStr, context.getString(R.string.agenda_time_time_separator), DateTimeUtils.formatWithPattern(dateFormat, new Date(end.getTime() - DateUtils.DAY_IN_MILLIS)));
		}

        // Same day is decided by comparing dates formatted with dateFormat, so the check is only
        // as fine as the pattern.
        final boolean sameDay = startDateStr.contentEquals(DateTimeUtils.formatWithPattern(dateFormat, end));
        if (sameDay) {
            // On the same day, the end shows its time only. Otherwise the end date goes on a new
            // line.
            return TextUtils.concat(formatTimeSpannable(context, dateFormat, start, true, true), " ", context.getString(R.string.agenda_time_time_separator), " ",  formatTimeSpannable(context, dateFormat, end, false, true));
        }
        return TextUtils.concat(formatTimeSpannable(context, dateFormat, start, true, true), " ", context.getString(R.string.agenda_time_time_separator), "\n",  formatTimeSpannable(context, dateFormat, end, true, true));
    }

    public CharSequence formatDisplayTime(Context context) {
        // begin and end are unboxed here, so both must be set.
        return formatWhen(context, "E, d MMM", begin, end, allDay, duration, hasRecurrence());
    }

    public final boolean isAllDayAt(long cellStart) {
        // Also true for a timed instance that fills the cell after clipping. For example, one
        // running from the previous evening to the next morning clips to exactly cellStart and
        // cellStart plus one day.
        return allDay || getEffectiveStart(cellStart) == cellStart && getEffectiveEnd(cellStart) == cellStart + DateUtils.DAY_IN_MILLIS;
    }

    public final long getEffectiveStart(long cellStart) {
        // Returns the later of begin and cellStart.
        return begin >= cellStart ? begin : cellStart;
    }

	public final long getEffectiveEnd(long cellStart) {
        long cellEnd = cellStart + DateUtils.DAY_IN_MILLIS;
        // An end at or past the cell's end is clipped to it, so cellStart 0 with end 90,000,000
        // gives 86,400,000. Otherwise a recurring event ends at begin plus its duration, and any
        // other event at end.
        return end >= cellEnd ? cellEnd : hasRecurrence() ? begin + DurationUtils.toMillis(duration) : end;
	}

    @Override
    public String toString() {
        return title;
    }
}
