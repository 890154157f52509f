/*
 * Reads and writes Android calendar provider data (calendars, events and their recurring
 * instances, reminders, attendees and colours) through ContentResolver queries, and keeps two
 * process-wide caches: the calendar list with an id map, and the set of event ids that have
 * reminders. Each cache is rebuilt into fresh collections and then swapped in under its own write
 * lock, while readers take the read lock and trigger a lazy load when the cache is still null.
 * Writes go through insertRow, updateRow and deleteRow; the first two check WRITE_CALENDAR first,
 * and all three notify DataChangedDetector afterwards. Recurring edits either update a series in
 * place, split it by capping its RRULE with an UNTIL and inserting a new series, or add a single
 * exception row linked through the original sync id.
 */
package ru.elvoro.organizer;

import ru.elvoro.organizer.trial.R;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import agenda.CalendarEvent;
import agenda.Recipient;
import ru.elvoro.organizer.model.Calendar;
import agenda.RecurrenceRule;
import agenda.ReminderData;
import app.time.AppLog;
import app.time.DurationUtils;
import app.time.TimeZones;
import ru.elvoro.organizer.view.PermissionApiActivity;

public final class EventHelper {

    /**
     * Lock for calendars cache access.
     */
    private static final ReentrantReadWriteLock calendarsLock = new ReentrantReadWriteLock();
    /**
     * Lock for reminders cache access.
     */
    private static final ReentrantReadWriteLock remindersLock = new ReentrantReadWriteLock();
    /**
     * Read only calendars cache.
     */
    private static ArrayList<Calendar> calendars = new ArrayList<Calendar>();
    /**
     * Read only calendars-by-id cache.
     */
    private static HashMap<Long, Calendar> calendarsById;
    /**
     * Read only cache: ids of events that have any reminder.
     */
    private static HashSet<Long> eventIdsWithReminders;

    /**
     * Ids of events already known to have a sync id.
     */
    private static final HashSet<Long> shownEventIds = new HashSet<Long>();

    /**
     * Private so the class is used only through its static methods.
     */
    private EventHelper() {
    }

    /**
     * Builds an optional, invited attendee row for the event and inserts it; without
     * WRITE_CALENDAR insertRow shows the permission prompt and the row is silently not written.
     */
    public static void addRecipient(Context context, long eventId, String name, String email) {
        ContentValues values = new ContentValues();
        values.put(Attendees.ATTENDEE_NAME, name);
        values.put(Attendees.ATTENDEE_EMAIL, email);
        values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
        values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
        values.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
        values.put(Attendees.EVENT_ID, eventId);
        insertRow(context, Attendees.CONTENT_URI, values);
    }

    /**
     * Returns the event's attendees sorted by name and then email, or an empty list when the
     * permission check fails, the query throws, or the provider returns no cursor. Errors while
     * reading rows are logged, and the attendees read before the failure are still returned.
     */
    public static ArrayList<Recipient> getAttendees(Context context, long eventId) {
        ArrayList<Recipient> result = new ArrayList<Recipient>();
        Cursor cursor;
        try {
            // The write-permission check also gates this read; when it fails the user sees a toast
            // and the permission screen opens, and an empty list comes back.
            if(!hasWritePermission(context))
                return result;
            cursor = context.getContentResolver().query(
                    Attendees.CONTENT_URI,
                    attendeeProjection,
                    Attendees.EVENT_ID + "=?",
                    new String[] {Long.toString(eventId)},
                    Attendees.ATTENDEE_NAME + " ASC, "
                            + Attendees.ATTENDEE_EMAIL + " ASC");

        } catch (Throwable t) {
            AppLog.error("read attendees error", t);
            cursor = null;
        }
        if (cursor == null) return result;
        try {
            try {
                do {
                    // The do/while with a break behaves like while (moveToNext()); it stops on the
                    // first position past the last row.
                    if (!cursor.moveToNext()) break;
                    // The fixed ATTENDEE_INDEX_* positions are valid only because they match the
                    // order of attendeeProjection, which is the projection passed to this query.
                    Recipient attendee = Recipient.create(
                            cursor.getLong(ATTENDEE_INDEX_ID),
                            cursor.getString(ATTENDEE_INDEX_NAME),
                            cursor.getString(ATTENDEE_INDEX_EMAIL),
                            cursor.getInt(ATTENDEE_INDEX_STATUS),
                            cursor.getInt(ATTENDEE_INDEX_RELATIONSHIP));
                    // Only accepted, declined and tentative survive; any other stored status, for
                    // example ATTENDEE_STATUS_INVITED as written by addAttendee, is reported as
                    // ATTENDEE_STATUS_NONE.
                    if (attendee.status != Attendees.ATTENDEE_STATUS_ACCEPTED &&
                            attendee.status != Attendees.ATTENDEE_STATUS_DECLINED &&
                            attendee.status != Attendees.ATTENDEE_STATUS_TENTATIVE) {
                        attendee.status = Attendees.ATTENDEE_STATUS_NONE;
                    }

                    attendee.contactKey = cursor.getString(ATTENDEE_INDEX_ATTENDEE_IDENTITY);
                    attendee.idNamespace = cursor.getString(ATTENDEE_INDEX_ATTENDEE_ID_NAMESPACE);
                    result.add(attendee);
                } while (true);
            } finally {
                // The cursor is closed even when a row conversion throws; the outer catch then
                // logs the error and the partial list is returned.
                cursor.close();
            }
        } catch (Throwable t) {
            AppLog.error("read attendees error (cursor)", t);
        }
        return result;
    }

    /**
     * Public entry point for ending a series at the replacer's current instance; see
     * applyRecurrenceEnd for the two possible outcomes.
     */
    public static void deleteThisAndFutureEvents(CalendarEvent replacer) {
        applyRecurrenceEnd(replacer);
    }

    /**
     * Queries every calendar row, sorted by account name and then display name, and converts each
     * into a Calendar. Under unit testing, or when the query fails or returns no cursor, the
     * result is an empty list. A read error partway through keeps the calendars already converted.
     */
    private static List<Calendar> loadCalendars() {
        Context context = OrganizerApplication.getContext();
        ArrayList<Calendar> calendarList = new ArrayList<Calendar>();
        if (OrganizerApplication.isInUnitTesting()) {
            return calendarList;
        }
        ArrayList<String> columns = new ArrayList<String>();
        columns.add(Calendars._ID);
        columns.add(Calendars.CALENDAR_DISPLAY_NAME);
        columns.add(Calendars.CALENDAR_COLOR);
        columns.add(Calendars.CALENDAR_COLOR_KEY);
        columns.add(Calendars.CALENDAR_ACCESS_LEVEL);
        columns.add(Calendars.ACCOUNT_NAME);
        columns.add(Calendars.ACCOUNT_TYPE);
        columns.add(Calendars.SYNC_EVENTS);
        columns.add(Calendars.OWNER_ACCOUNT);
        columns.add(Calendars.CALENDAR_TIME_ZONE);
        columns.add(Calendars.VISIBLE);
        columns.add(Calendars.ALLOWED_REMINDERS);
        columns.add(Calendars.MAX_REMINDERS);
        // Queries the provider's calendars table by its literal authority URI rather than through
        // Calendars.CONTENT_URI.
        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        String[] projection = new String[columns.size()];
        columns.toArray(projection);
        Cursor calendarsCursor;
        try {
            calendarsCursor = context.getContentResolver().query(uri, projection,
                    null, null,
                    Calendars.ACCOUNT_NAME + ", " +
                            Calendars.CALENDAR_DISPLAY_NAME);
        } catch (Throwable t) {
            AppLog.error("read calendars error", t);
            calendarsCursor = null;
        }
        if (calendarsCursor == null) return calendarList;
        try {
            try {
                // Column indexes are resolved once, before the loop, from the projection built
                // above.
                final int idIndex = calendarsCursor.getColumnIndex(Calendars._ID);
                final int DisplayNameIndex = calendarsCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
                final int ColorIndex = calendarsCursor.getColumnIndex(Calendars.CALENDAR_COLOR);
                final int CalendarColorKeyIndex = calendarsCursor.getColumnIndex(Calendars.CALENDAR_COLOR_KEY);
                final int CalendarAccessLevelIndex = calendarsCursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
                final int AccountNameIndex = calendarsCursor.getColumnIndex(Calendars.ACCOUNT_NAME);
                final int AccountTypeIndex = calendarsCursor.getColumnIndex(Calendars.ACCOUNT_TYPE);
                final int SyncEventsIndex = calendarsCursor.getColumnIndex(Calendars.SYNC_EVENTS);
                final int OwnerAccountIndex = calendarsCursor.getColumnIndex(Calendars.OWNER_ACCOUNT);
                final int CalendarTimeZoneIndex = calendarsCursor.getColumnIndex(Calendars.CALENDAR_TIME_ZONE);
                final int VisibleIndex = calendarsCursor.getColumnIndex(Calendars.VISIBLE);
                final int AllowedRemindersIndex = calendarsCursor.getColumnIndex(Calendars.ALLOWED_REMINDERS);
                final int MaxRemindersIndex = calendarsCursor.getColumnIndex(Calendars.MAX_REMINDERS);
                while (calendarsCursor.moveToNext()) {
                    int calendarId = calendarsCursor.getInt(idIndex);
                    String disp_name = calendarsCursor.getString(DisplayNameIndex);
                    if (disp_name == null) {
                        // A calendar with no display name falls back to the app's generic calendar
                        // label so the UI always has text to show.
                        disp_name = context.getResources().getString(R.string.edit_event_calendar_label);
                    }
                    int color = calendarsCursor.getInt(ColorIndex);
                    // Overwrite color to ensure that its opacity is not 0.
                    if ((color & (0xFF << 24)) == 0)
                        color |= 0xFF << 24;

                    // The colour key is kept as null rather than read with getString when the
                    // column is null.
                    String colorKey = calendarsCursor.isNull(CalendarColorKeyIndex) ? null
                            : calendarsCursor.getString(CalendarColorKeyIndex);
                    int accessLevel = calendarsCursor.getInt(CalendarAccessLevelIndex);
                    String syncAccount = calendarsCursor.getString(AccountNameIndex);
                    String syncAccountType = calendarsCursor.getString(AccountTypeIndex);
                    boolean syncEnabled = calendarsCursor.getInt(SyncEventsIndex) != 0;
                    String ownerAccount = calendarsCursor.getString(OwnerAccountIndex);
                    String timezone = calendarsCursor.getString(CalendarTimeZoneIndex);
                    if (timezone == null) {
                        // A calendar without its own time zone is given the device's default zone
                        // id.
                        timezone = TimeZone.getDefault().getID();
                    }
                    boolean isVisible = calendarsCursor.getInt(VisibleIndex) != 0;
                    String allowedReminders = calendarsCursor.getString(AllowedRemindersIndex);
                    int maxReminders = calendarsCursor.getInt(MaxRemindersIndex);
                    // A calendar is dropped only when both the sync account and the owner account
                    // are null, or when both equal the empty string; a mix of one null and one
                    // empty value is kept.
                    if (!(syncAccount == null && ownerAccount == null
                            || "".equals(syncAccount) && "".equals(ownerAccount))) {
                        Calendar calendar = new Calendar(calendarId, disp_name, color, colorKey,
                                accessLevel, syncAccount, syncAccountType,
                                syncEnabled, ownerAccount, timezone,
                                allowedReminders, maxReminders, isVisible);
                        calendarList.add(calendar);
                    }
                }
            } finally {
                // Closing in finally means the cursor is released even if building a Calendar
                // throws; the outer catch then logs and the list built so far is returned.
                calendarsCursor.close();
            }
        } catch (Throwable t) {
            AppLog.error("read calendars error (cursor)", t);
        }
        return calendarList;
    }

    /**
     * Reloads the calendars cache and returns the calendars available for user.
     */
    public static Iterable<Calendar> getCachedCalendars() {
		// Reloads from the provider on every call, then returns the freshly swapped-in list
		// without taking the read lock.
		reloadCalendars();
		return calendars;
    }

    /**
     * Writes all fields from fillEventValues over the existing event row selected by the event's
     * id. An IllegalArgumentException from the provider is rethrown with the event's duration in
     * the message, and a missing permission surfaces as updateRow's UnsupportedOperationException.
     * The event is marked unchanged only after the update returns normally.
     */
    public static void updateEvent(CalendarEvent calendarEvent) {

        ContentValues values = new ContentValues();
        fillEventValues(values, calendarEvent);
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, calendarEvent.getId());
        try {
            updateRow(OrganizerApplication.getContext(), uri, values);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("error update event: event.duration=" + calendarEvent.getDuration(), e);
        }
        calendarEvent.setDirty(false);
    }

    /**
     * Collects the event id of every reminder row into a new set and swaps it in while holding the
     * write lock, so hasReminder readers never see a half-built set. Under unit testing the set is
     * left empty. Unlike the other readers here, a failing query is not caught and propagates
     * after the lock is released.
     */
    public static void loadReminderEventIds() {
        remindersLock.writeLock().lock();
        try {
            HashSet<Long> newEventIdsWithReminders = new HashSet<Long>();
            Context context = OrganizerApplication.getContext();
            if (!OrganizerApplication.isInUnitTesting()) {
                ContentResolver cr = context.getContentResolver();
                final Cursor cursor = cr.query(
                        getRemindersUri(),
                        new String[]{CalendarContract.Reminders.EVENT_ID}, //_projection
                        null, //_selection
                        null, //_selectionArgs
                        null //_sortOrder
                );
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // Column 0 is EVENT_ID because it is the only column in the
                            // projection; duplicates collapse because several reminders of one
                            // event give the same id.
                            newEventIdsWithReminders.add(cursor.getLong(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            eventIdsWithReminders = newEventIdsWithReminders;
        } finally {
            remindersLock.writeLock().unlock();
        }
    }

    /**
     * Reads the _SYNC_ID column of one event row. It returns null when the provider gives no
     * cursor, when no row has that id, or when the column is null, so callers use null to mean the
     * event has no sync id.
     */
    private static String getSyncId(long eventId) {
        Uri.Builder builder = Uri.parse("content://com.android.calendar/events").buildUpon();
        ContentUris.appendId(builder, eventId);
        String[] projection = new String[] {Events._ID, Events._SYNC_ID};
        Cursor cursor = OrganizerApplication.getContext().getContentResolver().query(builder.build(), projection, null, null, null);
        if (cursor == null) return null;
        try {
            int SyncIdIndex = cursor.getColumnIndex(Events._SYNC_ID);
            if (!cursor.moveToNext()) return null;
            if (cursor.isNull(SyncIdIndex)) return null;
            return cursor.getString(SyncIdIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes a cancelled exception row for one instance of a recurring event, linked to its series
     * through ORIGINAL_SYNC_ID and ORIGINAL_INSTANCE_TIME (the instance's begin). Events without a
     * sync id are skipped silently, so nothing is cancelled for them.
     */
    public static void deleteThisEvent(CalendarEvent event) {
        final String syncId = getSyncId(event.getId());
        if (syncId == null) return;
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, event.getTitle());
        values.put(Events.EVENT_TIMEZONE, event.getTimeZone());
        values.put(Events.ALL_DAY, toInt(event.isAllDay()));
        values.put(Events.ORIGINAL_ALL_DAY, toInt(event.isAllDay()));
        values.put(Events.CALENDAR_ID, event.getCalendarId());
        values.put(Events.DTSTART, event.getBegin());
        values.put(Events.DTEND, event.getEnd());
        values.put(Events.ORIGINAL_SYNC_ID, syncId);
        values.put(Events.ORIGINAL_INSTANCE_TIME, event.getBegin());
        values.put(Events.LAST_DATE, event.getEnd());
        values.put(Events.STATUS, Events.STATUS_CANCELED);
        // Attendee data is explicitly cleared on the exception row, and both ALL_DAY and
        // ORIGINAL_ALL_DAY take the instance's all-day flag.
        values.put(Events.HAS_ATTENDEE_DATA, toInt(false));
        values.put(Events.EVENT_LOCATION, event.getLocation());
        values.put(Events.EVENT_COLOR_KEY, event.getColorKey());
        Uri uri = Uri.parse("content://com.android.calendar/events");
        uri = insertRow(OrganizerApplication.getContext(), uri, values);
        // insertRow returns null when the write permission is missing (after prompting the user),
        // and this is reported as an IllegalStateException.
        if (uri == null) {
            throw new IllegalStateException("insert event error, uri=null");
        }
    }

    /**
     * Inserts a new event row from fillEventValues, then copies the provider-assigned id back into
     * the event and clears its changed flag; callers that need the id must read it from the event
     * after this returns.
     */
    public static void insertEvent(CalendarEvent event) {
        ContentValues values = new ContentValues();
        fillEventValues(values, event);
        if (event.hasAttendeeData()) {
            // When the event carries attendee data, SELF_ATTENDEE_STATUS is written as 1, the same
            // value toInt(true) gives.
            values.put(Events.SELF_ATTENDEE_STATUS, toInt(true));
        }

        Uri uri = Uri.parse("content://com.android.calendar/events");
        try {
            uri = insertRow(OrganizerApplication.getContext(), uri, values);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("insert error, EventHelper.insert, event.duration=" + event.getDuration(), e);
        }
        // A null uri here means the permission check in insertRow failed or the provider refused
        // the row.
        if (uri == null) {
            throw new IllegalStateException("insert event error, uri=null");
        }
        event.setId(ContentUris.parseId(uri));
        event.setDirty(false);
    }

    /**
     * Loads one event by id through queryEvents with the short projection, so begin and end are
     * not taken from an instance row. Zero rows, or more than one, give null.
     */
    public static CalendarEvent getEventById(long eventId) {
        Uri.Builder builder = Uri.parse("content://com.android.calendar/events").buildUpon();
        ContentUris.appendId(builder, eventId);
        List<CalendarEvent> events = queryEvents(builder.build(), "_id", null, null, true);
        if (events.size() == 1)
            return events.get(0);
        return null;
    }

    /**
     * Whether the provider still holds an event row with this id.
     */
    public static boolean eventExists(long eventId) {
        return getEventById(eventId) != null;
    }

    /**
     * Whether the event is one occurrence of a recurring series, so that a change or deletion can
     * be limited to it.
     */
    public static boolean isRecurringInstance(CalendarEvent event) {
        return event.hasRecurrence() && event.getBegin() != null;
    }

    /**
     * Builds both the list and the id map from loadCalendars first and then swaps both references
     * while holding the write lock, so readers always see a list and a map taken from the same
     * load.
     */
    public static void reloadCalendars() {
        calendarsLock.writeLock().lock();
        try {
            ArrayList<Calendar> newCalendars = new ArrayList<Calendar>();
            HashMap<Long, Calendar> newCalendarsById = new HashMap<Long, Calendar>();
            for (Calendar calendar : loadCalendars()) {
                newCalendarsById.put(calendar.getId(), calendar);
                newCalendars.add(calendar);
            }
            calendars = newCalendars;
            calendarsById = newCalendarsById;
        } finally {
            calendarsLock.writeLock().unlock();
        }
    }

    /**
     * Writes only the status column of the attendee row, using the status currently held in the
     * Attendee object.
     */
    public static void sendResponse(Context context, Recipient attendee) {
        ContentValues values = new ContentValues();
        values.put(Attendees.ATTENDEE_STATUS, attendee.status);
        Uri updateUri = ContentUris.withAppendedId(Attendees.CONTENT_URI, attendee.id);
        updateRow(context, updateUri, values);
    }

    /**
     * Deletes the event row by id; deleteRow does not check write permission, unlike the insert
     * and update paths.
     */
    public static void deleteEvent(CalendarEvent event) {
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.getId());
        deleteRow(OrganizerApplication.getContext(), uri);
    }

    /**
     * Returns the cached calendar list, loading it first if the id map has never been built.
     */
    public static Iterable<Calendar> getCalendars() {
        calendarsLock.readLock().lock();
        if (calendarsById == null) {
            // A ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, so the
            // read lock is dropped before reloadCalendars and taken again afterwards; without that
            // the thread would block on itself.
            calendarsLock.readLock().unlock();
            reloadCalendars();
            calendarsLock.readLock().lock();
        }
        try {
			return calendars;
        } finally {
            calendarsLock.readLock().unlock();
        }
    }

    /**
     * The calendars whose VISIBLE flag is set.
     */
    public static List<Calendar> getVisibleCalendars() {
        ArrayList<Calendar> result = new ArrayList<Calendar>();
        for (Calendar c : getCalendars()) {
            if (c.isVisible()) result.add(c);
        }
        return result;
    }

    /**
     * Picks the calendar selected in PreferenceHelper (the default calendar) when it exists, is writable and appears in
     * PreferenceHelper.getSelectedCalendars(); in any other case it defers to findDefaultCalendarId, which
     * may return null.
     */
    public static Long getDefaultCalendarId() {
		Calendar calendar = PreferenceHelper.findCalendarById(PreferenceHelper.getDefaultCalendar());
		if(calendar == null || !calendar.isWritable()){
			return findDefaultCalendarId();
		}
		boolean contains = false;
		// Membership is checked by id rather than by object identity, so a different Calendar
		// instance with the same id still counts as present.
		for(Calendar c:PreferenceHelper.getSelectedCalendars())
			if(c.getId() == calendar.getId()){
				contains = true;
				break;
			}
		if(!contains){
			return findDefaultCalendarId();
		}
		return calendar.getId();
    }

    /**
     * Removes one attendee row by its own id, not by event id; like deleteEvent it skips the
     * permission check.
     */
    public static void removeRecipient(Context context, long attendeeId) {
        Uri uri = ContentUris.withAppendedId(Attendees.CONTENT_URI, attendeeId);
        deleteRow(context, uri);
    }

    /**
     * Writes the display name and sets SYNC_EVENTS to 1 or 0 from the boolean argument in a single
     * update of that calendar row.
     */
    public static void updateCalendarTitleAndSync(long calendarId, String displayName, boolean syncEvents) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
        values.put(Calendars.SYNC_EVENTS, syncEvents ? 1 : 0);

        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        uri = ContentUris.withAppendedId(uri, calendarId);
        updateRow(OrganizerApplication.getContext(), uri, values);
    }

    /**
     * Overwrites the reminder row selected by reminder.id with its event id, minutes and method.
     */
    public static void updateReminder(ReminderData reminder) {
        ContentValues values = new ContentValues();
        fillReminderValues(values, reminder);
        Uri uri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminder.id);
        if (uri != null) {
            updateRow(OrganizerApplication.getContext(), uri, values);
        }
    }

    /**
     * Stores a raw ARGB colour on the calendar row; the cached Calendar objects keep their old
     * colour until the next reloadCalendars.
     */
    public static void setCalendarColor(Context context, long calendarId, int color) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_COLOR, color);

        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        uri = ContentUris.withAppendedId(uri, calendarId);
        updateRow(context, uri, values);
    }

    /**
     * Returns the event's reminders ordered by minutes ascending. The event is loaded first, and
     * when it is not found the result is an empty list without any reminder query; its calendar id
     * is then attached to every Reminder built.
     */
    public static List<ReminderData> getReminders(long eventId) {
        List<ReminderData> result = new ArrayList<ReminderData>();
        CalendarEvent event = getEventById(eventId);
        if (event == null) return result;
        String[] projection = new String[] {
                CalendarContract.Reminders._ID,
                CalendarContract.Reminders.EVENT_ID,
                CalendarContract.Reminders.MINUTES,
                CalendarContract.Reminders.METHOD,
        };
        // The id is concatenated into the selection; being a long, it can only add digits and a
        // sign.
        String selection = CalendarContract.Reminders.EVENT_ID + "=" + eventId;

        Cursor cursor = OrganizerApplication.getContext().getContentResolver().query(
                getRemindersUri(),
                projection, //_projection
                selection, //_selection
                null, //_selectionArgs
                CalendarContract.Reminders.MINUTES + " asc" //_sortOrder
        );
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex(CalendarContract.Reminders._ID);
                int eventIndex = cursor.getColumnIndex(Reminders.EVENT_ID);
                int minutesIndex = cursor.getColumnIndex(Reminders.MINUTES);
                int methodIndex = cursor.getColumnIndex(Reminders.METHOD);
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(idIndex);
                    long reminderEvendId = cursor.getLong(eventIndex);
                    int minutes = cursor.getInt(minutesIndex);
                    // A null METHOD column is kept as a null Integer rather than read as 0, so a
                    // missing method stays distinguishable from method 0.
                    Integer method = cursor.isNull(methodIndex) ? null : cursor.getInt(methodIndex);

                    result.add(new ReminderData(id, reminderEvendId, event.getCalendarId(), minutes, method));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 86400000 ms is 24 hours; an editable event that has not ended counts as upcoming when it begins
     * before now plus one day, which includes events that began earlier and are still running.
     */
    public static boolean canMoveToTomorrow(CalendarEvent event) {
        return event.canEdit() && event.getEnd() > GregorianCalendar.getInstance().getTimeInMillis()
                && event.getBegin() < GregorianCalendar.getInstance().getTimeInMillis() + 86400000L;
    }

    /**
     * Sets the calendar's colour key column; the cached calendars are not reloaded here.
     */
    public static void updateCalendarColorKey(Context context, long calendarId, String colorKey) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_COLOR_KEY, colorKey);

        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        uri = ContentUris.withAppendedId(uri, calendarId);
        updateRow(context, uri, values);
    }

    /**
     * Saves an edit to one instance of a series as a standalone exception event tied to the series
     * by sync id and original instance time. When the original has no sync id, the user gets a
     * toast and nothing is written.
     */
    public static void updateSingleInstance(CalendarEvent event, CalendarEvent newEvent) {
        String originalSyncId = getSyncId(event.getId());
        if (originalSyncId == null) {
            Toast.makeText(OrganizerApplication.getContext(), R.string.event_is_inaccessible, Toast.LENGTH_SHORT).show();
            return;
        }
        newEvent.setRrule(null);//RRULE
        // A single exception row carries an explicit DTEND instead of a DURATION, so the end is
        // computed from the start plus the parsed duration before the duration is cleared; e.g. a
        // start at 10:00 with a one-hour duration gives an end at 11:00.
        newEvent.setDtEnd(newEvent.getDtStart() + DurationUtils.toMillis(newEvent.getDuration()));
        newEvent.setDuration((String)null);//DURATION
        newEvent.setLastDate(newEvent.getDtEnd());
        // The begin of the edited instance in the series identifies which occurrence this row
        // replaces.
        newEvent.setOriginalInstanceTime(event.getBegin());
        newEvent.setOriginalSyncId(originalSyncId);
        insertEvent(newEvent);
    }

    /**
     * Writes the calendar row's VISIBLE column as 1 or 0.
     */
    public static void setCalendarVisible(long calendarId, boolean isVisible) {
        ContentValues values = new ContentValues();
        values.put(Calendars.VISIBLE, isVisible ? 1 : 0);

        Uri uri = Uri.parse("content://com.android.calendar/calendars");
        uri = ContentUris.withAppendedId(uri, calendarId);
        updateRow(OrganizerApplication.getContext(), uri, values);
    }

    /**
     * Returns expanded instances between from and to (epoch millis appended to the instances/when
     * URI), sorted by begin, then longer spans first, then calendar id and title.
     */
    public static List<CalendarEvent> queryEvents(Date from, Date to, List<Calendar> includedCalendars) {
        Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
        ContentUris.appendId(builder, from.getTime());
        ContentUris.appendId(builder, to.getTime());
        ArrayList<Calendar> excludedCalendars = new ArrayList<Calendar>();
        // Only calendars absent from the given list are collected here, and the NOT IN clause
        // built from them removes exactly those; what remains are instances from calendars in the
        // list or not present in the cache.
        for (Calendar c : getCalendars()) {
            if (!includedCalendars.contains(c))
                excludedCalendars.add(c);
        }
        final String excludeWhere = buildCalendarExclusionWhere(excludedCalendars);
        // A clause longer than 1000 characters is logged as VeryLongWhereException and the method
        // returns an empty list instead of querying.
        if (excludeWhere.length() > 1000) {
            AppLog.error(new VeryLongWhereException());
            return new ArrayList<CalendarEvent>();
        }
        return queryEvents(
                builder.build(),
                "event_id",
                excludeWhere,
                "begin ASC, (end - begin + 1) DESC, calendar_id ASC, title ASC", false);
    }

    /**
     * Calendar-type colours, sorted by hue.
     */
    public static List<ColorEntry> getCalendarColors(Context context) {
        return queryColors(context, Colors.TYPE_CALENDAR);
    }

    /**
     * Event-type colours, sorted by hue; fillEventValues uses this list to turn a colour key into
     * a raw colour.
     */
    public static List<ColorEntry> getEventColors(Context context) {
        return queryColors(context, Colors.TYPE_EVENT);
    }

    /**
     * Returns the colours defined for the calendar's account. The literal COLOR_TYPE 0 is the
     * value of Colors.TYPE_CALENDAR, so only calendar colours match. The result is sorted by hue,
     * and is empty when the provider returns no cursor.
     */
    public static List<ColorEntry> getColorOptionsFor(Context context, Calendar calendar) {
        ArrayList<ColorEntry> result = new ArrayList<ColorEntry>();

        Cursor cursor = context.getContentResolver().query(
                Colors.CONTENT_URI,
                new String[] {Colors.COLOR, Colors.COLOR_KEY},
                Colors.ACCOUNT_NAME + "=? AND " + Colors.ACCOUNT_TYPE + "=? AND " + Colors.COLOR_TYPE + "=0",
                new String[] {calendar.getAccountName(), calendar.getAccountType()},
                null /* sortOrder */);

        if (cursor != null) {
            try {
                int keyIndex = cursor.getColumnIndex(Colors.COLOR_KEY);
                int colorIndex = cursor.getColumnIndex(Colors.COLOR);
                while (cursor.moveToNext()) {
                    String key = cursor.getString(keyIndex);
                    int color = cursor.getInt(colorIndex);
                    result.add(new ColorEntry(key, color));
                }
            } finally {
                cursor.close();
            }
            Collections.sort(result, colorHsvComparator());
        }
        return result;
    }

    /**
     * Shared query behind getCalendarColors and getEventColors: every colour row of the given type
     * across all accounts, sorted by hue and empty when there is no cursor.
     */
    private static List<ColorEntry> queryColors(Context context, int colorType) {
        ArrayList<ColorEntry> result = new ArrayList<ColorEntry>();

        Cursor cursor = context.getContentResolver().query(
                Colors.CONTENT_URI,
                new String[] {Colors.COLOR, Colors.COLOR_KEY},
                Colors.COLOR_TYPE + "=?",
                new String[] {String.valueOf(colorType)},
                null /* sortOrder */);

        if (cursor != null) {
            try {
                int keyIndex = cursor.getColumnIndex(Colors.COLOR_KEY);
                int colorIndex = cursor.getColumnIndex(Colors.COLOR);
                while (cursor.moveToNext()) {
                    String key = cursor.getString(keyIndex);
                    int color = cursor.getInt(colorIndex);
                    result.add(new ColorEntry(key, color));
                }
            } finally {
                cursor.close();
            }
            Collections.sort(result, colorHsvComparator());
        }
        return result;
    }

    /**
     * First looks for a writable calendar owned by PreferenceHelper's account among
     * the selected calendars. Failing that, it takes the first writable calendar in the cached
     * list (account, then display name order). Returns null when no writable calendar exists.
     */
    private static Long findDefaultCalendarId(){
        String defaultAccount = PreferenceHelper.getAccount();
        if(defaultAccount != null){
	        for(Calendar c:PreferenceHelper.getSelectedCalendars()){
	            if(defaultAccount.equals(c.getOwnerAccount()) && c.isWritable())
					return c.getId();
	        }
        }
        for(Calendar c:getCalendars())
            if(c.isWritable())
				return c.getId();
        return null;
    }

    /**
     * Builds an unsaved event (id 0) from an insert intent's extras in the default calendar, using
     * the calendar's colour. Without a default calendar, or when that id is missing from the
     * cache, it returns null.
     */
    public static CalendarEvent readNewEventFromIntent(Intent intent) {
        Long defaultCalendarId = getDefaultCalendarId();
        if (defaultCalendarId == null) {
            return null;
        }
        String title = intent.getStringExtra("title");
        // Defaults run from one hour after now to two hours after now (3600000 ms is one hour);
        // each extra overrides only its own bound.
        long oneHourAfterNow = GregorianCalendar.getInstance().getTimeInMillis() + 3600000L;
        long beginTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, oneHourAfterNow);
        long endTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, oneHourAfterNow + 3600000L);
        boolean allDay = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        Calendar calendar = getCalendar(defaultCalendarId);
        if (calendar == null) {
            return null;
        }
        CalendarEvent event = new CalendarEvent(0L, defaultCalendarId, title == null ? "" : title, beginTime, endTime, allDay, calendar.getColor());
        String location = intent.getStringExtra(Events.EVENT_LOCATION);
        String description = intent.getStringExtra(Events.DESCRIPTION);
        String rrule = intent.getStringExtra(Events.RRULE);
        event.setLocation(location == null ? "" : location);
        event.setDescription(description == null ? "" : description);
        // A recurring event gets a one-hour duration in addition to the begin and end it already
        // has.
        if(rrule != null){
            event.setRrule(rrule);
            event.setDuration(DurationUtils.toDurationString(3600000L));
        }
        return event;
    }

    /**
     * Sets one integer flag column (1 or 0) on an event row; insertReminder uses it to set
     * HAS_ALARM.
     */
    private static void updateEventFlag(String columnName, long eventId, boolean flag) {
        ContentValues values = new ContentValues();
        values.put(columnName, toInt(flag));
        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        updateRow(OrganizerApplication.getContext(), uri, values);
    }

    /**
     * Answers from the cached reminder id set, loading it the first time; results go stale until
     * loadReminderEventIds is called again.
     */
    public static boolean hasReminders(long eventId) {
        remindersLock.readLock().lock();
        if (eventIdsWithReminders == null) {
            // The read lock must be released before loadReminderEventIds takes the write lock,
            // because a held read lock cannot be upgraded.
            remindersLock.readLock().unlock();
            loadReminderEventIds();
            remindersLock.readLock().lock();
        }
        try {
            return eventIdsWithReminders.contains(eventId);
        } finally {
            remindersLock.readLock().unlock();
        }
    }

    /**
     * Looks up a calendar in the id map, loading the cache on first use; an id that was not
     * present at the last reload returns null.
     */
    public static Calendar getCalendar(long calendarId) {
        calendarsLock.readLock().lock();
        if (calendarsById == null) {
            calendarsLock.readLock().unlock();
            reloadCalendars();
            calendarsLock.readLock().lock();
        }
        try {
			return calendarsById.get(calendarId);
        } finally {
            calendarsLock.readLock().unlock();
        }
    }

    /**
     * Deletes the reminder row only; HAS_ALARM on the event is left as it was.
     */
    public static void deleteReminder(ReminderData reminder) {
        Uri uri = ContentUris.withAppendedId(Reminders.CONTENT_URI, reminder.id);
        deleteRow(OrganizerApplication.getContext(), uri);
    }

    /**
     * Moves the event forward by whole days and saves it. For example, if the start of the event's
     * day is 2.5 days before now, the division gives 2, plus 1 makes 3, so begin, end, DTSTART and
     * any DTEND all shift by 3 days and the time of day is kept.
     */
    public static void moveToTomorrow(Context context, CalendarEvent event) {
        Date eventDate = DateTimeUtils.startOfDay(new Date(event.getBegin()));
        long currentDate = GregorianCalendar.getInstance().getTimeInMillis();
        long daysToAdd = (currentDate - eventDate.getTime()) / DateUtils.DAY_IN_MILLIS + 1;
        long deltaMs = daysToAdd * DateUtils.DAY_IN_MILLIS;
        event.setBegin(event.getBegin() + deltaMs);
        event.setEnd(event.getEnd() + deltaMs);
        event.setDtStart(event.getDtStart() + deltaMs);
        // DTEND is null for rows that use a duration instead, so it is shifted only when present.
        if (event.getDtEnd() != null) {
            event.setDtEnd(event.getDtEnd() + deltaMs);
        }
        EventHelper.updateEvent(event);
    }

    /**
     * Inserts a reminder, stores the provider-assigned id back into it and sets HAS_ALARM on its
     * event. Ints.checkedCast throws IllegalArgumentException when the id does not fit in an int.
     */
    public static int insertReminder(ReminderData reminder) {
        ContentValues values = new ContentValues();
        fillReminderValues(values, reminder);
        Uri uri = Uri.parse("content://com.android.calendar/reminders");
        uri = insertRow(OrganizerApplication.getContext(), uri, values);
        reminder.id = Ints.checkedCast(ContentUris.parseId(uri));
        updateEventFlag(Events.HAS_ALARM, reminder.eventId, true);
        return reminder.id;
    }

    /**
     * Takes the event id from the last path segment of the intent's data uri; with no intent or no
     * data it returns null without any query.
     */
    public static CalendarEvent readEventFromIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        return EventHelper.getEventById(ContentUris.parseId(intent.getData()));
    }

    /**
     * Finds an instance of the event within the given range and returns the first row.
     */
    public static CalendarEvent loadEvent(long eventId, long instanceStart, long instanceEnd) {
        String selection1 = Instances.EVENT_ID + " = " + eventId;
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, instanceStart);
        ContentUris.appendId(builder, instanceEnd);
        // The short projection is used, so begin and end are not taken from the instance columns
        // and are set from the arguments below.
        List<CalendarEvent> events = queryEvents(builder.build(), "event_id", selection1, null, true);
        if (events.size() == 0) return null;
        CalendarEvent instance = events.get(0);
        // overwrite begin/end with the requested instance range
        instance.setBegin(instanceStart);
        instance.setEnd(instanceEnd);
        return instance;
    }

    /**
     * The order of this array fixes the ATTENDEE_INDEX_* constants below; reordering one without
     * the other makes getAttendees read the wrong columns.
     */
    private static final String[] attendeeProjection = new String[] {
            Attendees._ID,                      //0
            Attendees.ATTENDEE_NAME,            //1
            Attendees.ATTENDEE_EMAIL,           //2
            Attendees.ATTENDEE_RELATIONSHIP,    //3
            Attendees.ATTENDEE_STATUS,          //4
            Attendees.ATTENDEE_IDENTITY,        //5
            Attendees.ATTENDEE_ID_NAMESPACE,    //6
    };

    private static final int ATTENDEE_INDEX_ID = 0;
    private static final int ATTENDEE_INDEX_NAME = 1;
    private static final int ATTENDEE_INDEX_EMAIL = 2;
    private static final int ATTENDEE_INDEX_RELATIONSHIP = 3;
    private static final int ATTENDEE_INDEX_STATUS = 4;
    private static final int ATTENDEE_INDEX_ATTENDEE_IDENTITY = 5;
    private static final int ATTENDEE_INDEX_ATTENDEE_ID_NAMESPACE = 6;

    /**
     * Applies the values to the row or rows matched by the uri. Without WRITE_CALENDAR the user is
     * prompted and an UnsupportedOperationException is thrown, so callers never continue as if the
     * update happened.
     */
    private static void updateRow(Context context, Uri updateUri, ContentValues values) {
        if(!hasWritePermission(context))
            throw new UnsupportedOperationException("The application cannot update " + updateUri);
        ContentResolver cr = context.getContentResolver();
        cr.update(updateUri, values, null, null);
        DataChangedDetector.notifyChanged(context);
    }

    /**
     * Ends a series just before the replacer's current instance. When that instance is the first
     * one (DTSTART equals begin) the whole event is deleted instead. Otherwise UNTIL becomes one
     * second before the instance's begin, e.g. a begin of 10:00:00 UTC gives an UNTIL of 09:59:59
     * UTC, and the series row is updated.
     */
    private static void applyRecurrenceEnd(CalendarEvent replacer) {
        if (replacer.getDtStart().equals(replacer.getBegin())) {//delete parent event
            EventHelper.deleteEvent(replacer);
            return;
        }
        RecurrenceRule rf = RecurrenceRule.parse(OrganizerApplication.getContext(), replacer.getRrule(), true);
        // All-day events keep their times in UTC, so UTC is the source zone for them; timed events
        // use the event's own zone.
        TimeZone source = replacer.isAllDay() ?
                TimeZones.getTimeZone(Time.TIMEZONE_UTC) :
                TimeZones.getTimeZone(replacer.getTimeZone());
        GregorianCalendar c = new GregorianCalendar(source);
        c.setTimeInMillis(replacer.getBegin() - DateUtils.SECOND_IN_MILLIS);
        //convert event time to UTC first
        c.setTimeZone(TimeZones.getTimeZone(Time.TIMEZONE_UTC));
        // The UTC fields of the shifted time are copied into a separate UTC calendar, field by
        // field down to seconds, to build the UNTIL instant.
        GregorianCalendar calendar = new GregorianCalendar(TimeZones.getTimeZone(Time.TIMEZONE_UTC));
        calendar.set(GregorianCalendar.YEAR, c.get(GregorianCalendar.YEAR));
        calendar.set(GregorianCalendar.MONTH, c.get(GregorianCalendar.MONTH));
        calendar.set(GregorianCalendar.DAY_OF_MONTH, c.get(GregorianCalendar.DAY_OF_MONTH));
        calendar.set(GregorianCalendar.HOUR_OF_DAY, c.get(GregorianCalendar.HOUR_OF_DAY));
        calendar.set(GregorianCalendar.MINUTE, c.get(GregorianCalendar.MINUTE));
        calendar.set(GregorianCalendar.SECOND, c.get(GregorianCalendar.SECOND));

        rf.setUntil(new Date(calendar.getTimeInMillis()));
        replacer.setRrule(rf.toRRuleString());
        EventHelper.updateEvent(replacer);
    }

    /**
     * When the edited instance is the first of the series, the whole series is updated in place.
     * Otherwise the old series is cut short before this instance and newEvent is inserted as a new
     * series, after checking that the row with newEvent's id still exists; if it does not, the
     * user gets a toast and nothing changes.
     */
    public static void updateFutureEvents(CalendarEvent event, CalendarEvent newEvent) {
        if (event.getDtStart().equals(event.getBegin())) {
            updateEvent(newEvent);
        } else {
            if (getEventById(newEvent.getId()) == null) {
                Toast.makeText(OrganizerApplication.getContext(), R.string.event_is_inaccessible, Toast.LENGTH_SHORT).show();
                return;
            }
            applyRecurrenceEnd(event);
            insertEvent(newEvent);
        }
    }

    /**
     * Builds a NOT IN clause over the given calendar ids, e.g. ids 3 and 7 give "calendar_id NOT
     * IN (3,7)"; an empty input gives "calendar_id NOT IN ()", which is not the empty string, so
     * queryEvents still runs it.
     */
    private static String buildCalendarExclusionWhere(Iterable<Calendar> exclude) {
        StringBuilder builder = new StringBuilder();
        builder.append(Instances.CALENDAR_ID);
        builder.append(" NOT IN (");
        boolean start = true;
        for (Calendar i : exclude) {
            if (!start) builder.append(",");
            start = false;
            builder.append(i.getId());
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Copies the event's fields into provider columns; null values are put as nulls. The colour is
     * written only when the event's calendar is in the cache: as a raw EVENT_COLOR found by
     * matching the event's colour key against the event colour list when the calendar does not
     * support colour keys, otherwise as the key itself. When no key matches, no colour is written.
     */
    private static void fillEventValues(ContentValues values, CalendarEvent event) {
        values.put(Events.CALENDAR_ID, event.getCalendarId());
        values.put(Events.DTSTART, event.getDtStart());
        values.put(Events.DTEND, event.getDtEnd());
        values.put(Events.DURATION, event.getDuration());
        values.put(Events.ALL_DAY, toInt(event.isAllDay()));
        values.put(Events.TITLE, event.getTitle());
        values.put(Events.RRULE, event.getRrule());
        values.put(Events.DESCRIPTION, event.getDescription());
        values.put(Events.LAST_DATE, event.getLastDate());
        values.put(Events.EVENT_TIMEZONE, event.getTimeZone());
        values.put(Events.ORIGINAL_INSTANCE_TIME, event.getOriginalInstanceTime());
        values.put(Events.ORIGINAL_SYNC_ID, event.getOriginalSyncId());
        values.put(Events.EVENT_LOCATION, event.getLocation());
        Calendar calendar = getCalendar(event.getCalendarId());
        if(calendar != null){
            if (!calendar.hasColorKey()) {
                List<ColorEntry> colors = getEventColors(OrganizerApplication.getContext());
                for (ColorEntry colorEntry : colors) {
                    if (colorEntry.key.equals(event.getColorKey())) {
                        values.put(Events.EVENT_COLOR, colorEntry.color);
                        break;
                    }
                }
            } else {
                values.put(Events.EVENT_COLOR_KEY, event.getColorKey());
            }
        }
        // HAS_ATTENDEE_DATA is only ever set to 1 here; an event without attendee data leaves the
        // stored value unchanged on update.
        if(event.hasAttendeeData()){
            values.put(Events.HAS_ATTENDEE_DATA, toInt(true));
        }
    }

    /**
     * Copies event id, minutes and method; a null method is put as a null column value.
     */
    private static void fillReminderValues(ContentValues values, ReminderData def) {
        values.put(CalendarContract.Reminders.EVENT_ID, def.eventId);
        values.put(CalendarContract.Reminders.MINUTES, def.minutes);
        values.put(CalendarContract.Reminders.METHOD, def.type);
    }

    /**
     * The provider returns flags such as ALL_DAY as text through getString; only "1" counts as
     * true.
     */
    private static Boolean toBoolean(String str) {
        return str.equals("1");
    }

    /**
     * Maps true to 1 and false to 0 for integer flag columns.
     */
    private static Integer toInt(Boolean value) {
        return (value) ? 1 : 0;
    }

    /**
     * Returns true once the event is known to have a sync id and caches that answer. Events
     * without a sync id are not cached and give false, so each later call queries the provider
     * again.
     */
    public static synchronized boolean tryMarkShown(CalendarEvent event) {
        if(shownEventIds.contains(event.getId()))
            return true;

        String syncId = getSyncId(event.getId());
        if(syncId == null)
            return false;

        shownEventIds.add(event.getId());
        return true;
    }

    /**
     * Orders colours by hue only (hsv[0], 0 to 360); saturation and value are ignored, so equal
     * hues keep the order the provider returned them in, because Collections.sort is stable.
     */
    private static class HsvComparator implements Comparator<ColorEntry> {

        /**
         * Scratch arrays are reused across compare calls, so one comparator must not be shared
         * between threads; colorHsvComparator hands out a new one for each sort.
         */
        private float[] hsv1 = new float[3];
        private float[] hsv2 = new float[3];

        @Override
        public int compare(ColorEntry o1, ColorEntry o2) {
            Color.colorToHSV(o1.color, hsv1);
            Color.colorToHSV(o2.color, hsv2);

            return Float.compare(hsv1[0], hsv2[0]);
        }
    }

    private static Comparator<ColorEntry> colorHsvComparator() {
        return new HsvComparator();
    }

    public static class VeryLongWhereException extends Exception {
    }

    /**
     * Immutable value holder for one instance; the constructor's start argument becomes begin.
     */
    public static class EventInstance {
        public final long eventId;
        public final long begin;
        public final long end;
        public final String title;
        public final boolean allDay;
        public final int selfAttendeeStatus;

        public EventInstance(long eventId,
                             long start,
                             long end,
                             String title,
                             boolean allDay,
                             int selfAttendeeStatus) {
            this.eventId = eventId;
            this.begin = start;
            this.end = end;
            this.title = title;
            this.allDay = allDay;
            this.selfAttendeeStatus = selfAttendeeStatus;
        }
    }

    /**
     * Orders instances by
     * 1) the beginning time, later first
     * 2) the self attendee status: others, then tentative, then accepted
     * 3) the event id, larger first
     */
    public final static Comparator<EventInstance> instanceOrder = new Comparator<EventInstance>() {

        // Later begins sort first; for equal begins a lower status rank sorts first; for equal
        // rank the larger event id sorts first. Because the begin and rank checks only run on
        // differing values, the comparison always reaches a definite order.
        @Override
        public int compare(EventInstance o1, EventInstance o2) {
            //sort by beginning time
            if (o1.begin != o2.begin)
                return o1.begin <= o2.begin ? 1 : -1;
            //then by attendance status
            int firstWeight = statusRank(o1);
            int secondWeight = statusRank(o2);
            if (firstWeight != secondWeight)
                return firstWeight >= secondWeight ? 1 : -1;
            //then by ID
            return o1.eventId <= o2.eventId ? 1 : -1;
        }

        // Accepted ranks 2, tentative 1, and every other status 0, which places them in the order
        // others, tentative, accepted.
        private int statusRank(EventInstance event) {
            switch (event.selfAttendeeStatus) {
                case Attendees.ATTENDEE_STATUS_ACCEPTED:
                    return 2;
                case Attendees.ATTENDEE_STATUS_TENTATIVE:
                    return 1;
                default:
                    return 0;
            }
        }
    };

    /**
     * Queries events for the given URI.
     *
     * @param shortSelect true to omit the instance 'begin' and 'end' columns
     * @note null value of sortOrder makes SQLite return values in arbitrary order
     */
    private static List<CalendarEvent> queryEvents(Uri uri, String idColumnName, String where, String sort, boolean shortSelect) {
        // Returns an empty list when the where clause is the empty string, under unit testing,
        // when the query throws (logged), or when there is no cursor. Each row becomes an Event
        // with its changed flag cleared.
        List<CalendarEvent> result = new ArrayList<CalendarEvent>();
        if (where != null && where.equals("")) return result;//an empty filter would return all events
        String[] projection;
        // The short projection leaves out the instance BEGIN and END columns, so it also fits
        // plain event URIs where those columns are absent.
        if (shortSelect) {
            projection = new String[] {
                    idColumnName,
                    Events.TITLE,
                    Events.DTSTART,
                    Events.DTEND,
                    Events.DURATION,
                    Events.ALL_DAY,
                    Events.CALENDAR_ID,
                    Events.RRULE,
                    Events.DESCRIPTION,
                    Events.LAST_DATE,
                    Events.EVENT_TIMEZONE,
                    Events.ORIGINAL_INSTANCE_TIME,
                    Events.ORIGINAL_SYNC_ID,
                    Events.EVENT_LOCATION,
                    Events.ORGANIZER,
                    Events.GUESTS_CAN_MODIFY,
                    Events.HAS_ATTENDEE_DATA,
                    Events.DISPLAY_COLOR,
                    Events.EVENT_COLOR_KEY,
            };
        } else {
            projection = new String[] {
                    idColumnName,
                    Events.TITLE,
                    Events.DTSTART,
                    Events.DTEND,
                    Instances.BEGIN,
                    Instances.END,
                    Events.DURATION,
                    Events.ALL_DAY,
                    Events.CALENDAR_ID,
                    Events.RRULE,
                    Events.DESCRIPTION,
                    Events.LAST_DATE,
                    Events.EVENT_TIMEZONE,
                    Events.ORIGINAL_INSTANCE_TIME,
                    Events.ORIGINAL_SYNC_ID,
                    Events.EVENT_LOCATION,
                    Events.ORGANIZER,
                    Events.GUESTS_CAN_MODIFY,
                    Events.HAS_ATTENDEE_DATA,
                    Events.DISPLAY_COLOR,
                    Events.EVENT_COLOR_KEY,
            };
        }
        Cursor cursor = null;
        Context context = OrganizerApplication.getContext();
        if (!OrganizerApplication.isInUnitTesting()) {
            try {
                cursor = context.getContentResolver().query(uri, projection, where, null, sort);
            } catch (Throwable t) {
                AppLog.error(t);
                cursor = null;
            }
        }
        if (cursor != null) {
            try {
                final int idIndex = cursor.getColumnIndex(idColumnName);
                final int TitleIndex = cursor.getColumnIndex(Events.TITLE);
                final int DTStartIndex = cursor.getColumnIndex(Events.DTSTART);
                final int DTEndIndex = cursor.getColumnIndex(Events.DTEND);
                final int DurationIndex = cursor.getColumnIndex(Events.DURATION);
                final int AllDayIndex = cursor.getColumnIndex(Events.ALL_DAY);
                final int CalendarIdIndex = cursor.getColumnIndex(Events.CALENDAR_ID);
                final int RRuleIndex = cursor.getColumnIndex(Events.RRULE);
                final int DescriptionIndex = cursor.getColumnIndex(Events.DESCRIPTION);
                final int LastDateIndex = cursor.getColumnIndex(Events.LAST_DATE);
                final int TimeZoneIndex = cursor.getColumnIndex(Events.EVENT_TIMEZONE);
                final int ODRTimeIndex = cursor.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME);
                final int OriginalSyncIndex = cursor.getColumnIndex(Events.ORIGINAL_SYNC_ID);
                final int LocationIndex = cursor.getColumnIndex(Events.EVENT_LOCATION);
                final int OrganizerIndex = cursor.getColumnIndex(Events.ORGANIZER);
                final int GuestsCanModifyIndex = cursor.getColumnIndex(Events.GUESTS_CAN_MODIFY);
                final int HasAttendeeDataIndex = cursor.getColumnIndex(Events.HAS_ATTENDEE_DATA);
                final int ColorIndex = cursor.getColumnIndex(Events.DISPLAY_COLOR);
                final int ColorKeyIndex = cursor.getColumnIndex(Events.EVENT_COLOR_KEY);
                // -1 marks the instance columns as absent in short mode; they are read only when
                // shortSelect is false.
                final int BeginIndex = !shortSelect ? cursor.getColumnIndex(Instances.BEGIN) : -1;
                final int EndIndex = !shortSelect ? cursor.getColumnIndex(Instances.END) : -1;
                while (cursor.moveToNext()) {
                    long rowIdentifier = cursor.getLong(idIndex);
                    String title = cursor.getString(TitleIndex);
                    Long dtStart = cursor.getLong(DTStartIndex);
                    Long dtEnd = cursor.isNull(DTEndIndex) ? null : cursor.getLong(DTEndIndex);
                    String duration = cursor.getString(DurationIndex);
                    // ALL_DAY and HAS_ATTENDEE_DATA are read as text and go through toBoolean, so
                    // only "1" counts as true.
                    Boolean allDay = toBoolean(cursor.getString(AllDayIndex));
                    int calendarId = cursor.getInt(CalendarIdIndex);
                    String rrule = cursor.getString(RRuleIndex);
                    String description = cursor.getString(DescriptionIndex);
                    Long lastDate = cursor.isNull(LastDateIndex) ? null : cursor.getLong(LastDateIndex);
                    String timeZone = cursor.getString(TimeZoneIndex);
                    Long originalTime = cursor.isNull(ODRTimeIndex) ? null : cursor.getLong(ODRTimeIndex);
                    String originalSyncId = cursor.isNull(OriginalSyncIndex) ? null : cursor.getString(OriginalSyncIndex);
                    String location = cursor.isNull(LocationIndex) ? null : cursor.getString(LocationIndex);
                    String organizer = cursor.getString(OrganizerIndex);
                    boolean guestsCanModify = cursor.getInt(GuestsCanModifyIndex) == 1;
                    int color = cursor.getInt(ColorIndex);
                    String colorKey = cursor.getString(ColorKeyIndex);
                    CalendarEvent event;
                    Long instanceBegin = null;
                    Long instanceEnd = null;
                    if (!shortSelect) {
                        instanceBegin = cursor.getLong(BeginIndex);
                        instanceEnd = cursor.getLong(EndIndex);
                    }
                    // Without the instance columns, the Event keeps whatever begin and end its
                    // constructor derives from DTSTART and DTEND; with them, the instance's own
                    // bounds override that.
                    event = new CalendarEvent(rowIdentifier, calendarId, title, dtStart, dtEnd, allDay, color);
                    if (!shortSelect) {
                        event.setBegin(instanceBegin);
                        event.setEnd(instanceEnd);
                    }
                    event.setDuration(duration);
                    event.setRrule(rrule);
                    event.setDescription(description);
                    event.setLastDate(lastDate);
                    // A null zone is skipped so the Event keeps the zone its constructor set,
                    // instead of having it overwritten with null.
                    if (timeZone != null) {
                        event.setTimeZone(timeZone);
                    }
                    event.setOriginalInstanceTime(originalTime);
                    event.setOriginalSyncId(originalSyncId);
                    event.setLocation(location);
                    event.setOrganizer(organizer);
                    event.setGuestsCanModify(guestsCanModify);
                    event.setHasAttendeeData(toBoolean(cursor.getString(HasAttendeeDataIndex)));
                    event.setColorKey(colorKey);
                    // Cleared last, because the setters above may mark the event as changed.
                    event.setDirty(false);
                    result.add(event);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts new row into the content provider given by uri. Returns null without write permission.
     */
    private static Uri insertRow(Context context, Uri uri, ContentValues values) {
        // A missing permission makes this return null after prompting the user, so callers must
        // treat null as "not written".
        if(!hasWritePermission(context))
            return null;
        final ContentResolver cr = context.getContentResolver();
        final Uri result = cr.insert(uri, values);
        // Observers are notified even when the provider returns null for the insert.
        DataChangedDetector.notifyChanged(context);
        return result;
    }

    /**
     * Deletes a single row from content provider by uri.
     */
    private static void deleteRow(Context context, Uri uri){
        final ContentResolver cr = context.getContentResolver();
        // Where arguments are null, so exactly the row or rows named by the uri are removed.
        cr.delete(uri, null, null);
        DataChangedDetector.notifyChanged(context);
    }

    /**
     * Checks the calendar write permission; without it, shows an error and opens the permission screen.
     */
    private static boolean hasWritePermission(Context context){
        // Every failed check shows a toast and starts PermissionApiActivity, so calling this
        // repeatedly while the permission is denied prompts the user each time.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
            context.startActivity(new Intent(context, PermissionApiActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return false;
        }
        return true;
    }

    /**
     * Immutable pair of a colour key and its ARGB value; the private constructor means only this
     * class creates entries, from provider rows.
     */
    static public class ColorEntry {
        public final String key;
        public final int color;

        private ColorEntry(String key, int value) {
            this.key = key;
            this.color = value;
        }
    }

    /**
     * Built lazily by getRemindersUri and reused for every reminder query.
     */
    private static Uri remindersUri;

    private static Uri getRemindersUri() {
        // The check and assignment are not locked; concurrent first calls can each parse the uri,
        // and every one of them stores an equal value.
        if (remindersUri == null) {
            remindersUri = Uri.parse("content://com.android.calendar/reminders");
        }
        return remindersUri;
    }
}
