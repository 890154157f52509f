/*
 * Stand-in for Android's calendar provider (content://com.android.calendar), as far as the app
 * uses it (EventHelper, CalendarViewFragment, the observers of the authority): calendars, events
 * (and exception rows linked to their series by original_sync_id and originalInstanceTime),
 * instances/when/<begin>/<end> expanded from each event's RRULE, RDATE, EXDATE and DURATION with
 * google-rfc-2445, reminders, attendees and colours, plus the "time/epoch" type of time/<millis>.
 * Columns carry the android.provider.CalendarContract names. On insert it does what the platform
 * provider does for the app: checks DTSTART/DTEND/DURATION, takes the organizer from the
 * calendar's owner account and a colour from its colour key; as the calendar sync adapter would,
 * it gives each new series of a synced account a _sync_id.
 */
package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends SqlProvider {
    private static final Pattern DURATION =
            Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
    private static final long[] DURATION_SECONDS = {7 * 86400, 86400, 3600, 60, 1};

    public CalendarProvider() {
        super(CalendarContract.CONTENT_URI,
                "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT,"
                        + " calendar_access_level INTEGER DEFAULT 700, sync_events INTEGER DEFAULT 1, ownerAccount TEXT,"
                        + " calendar_timezone TEXT, visible INTEGER DEFAULT 1, allowedReminders TEXT DEFAULT '0,1,2',"
                        + " maxReminders INTEGER DEFAULT 5)",
                "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, _sync_id TEXT,"
                        + " title TEXT, description TEXT, eventLocation TEXT, eventColor INTEGER, eventColor_index TEXT,"
                        + " eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER,"
                        + " duration TEXT, eventTimezone TEXT, allDay INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
                        + " hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0, organizer TEXT,"
                        + " rrule TEXT, rdate TEXT, exdate TEXT, original_sync_id TEXT, originalInstanceTime INTEGER,"
                        + " originalAllDay INTEGER, lastDate INTEGER)",
                "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)",
                "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER,"
                        + " attendeeStatus INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
                "CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " color_type INTEGER, color_index TEXT, color INTEGER)",
                "CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER)",
                "CREATE VIEW view_events AS SELECT Events.*, ifnull(eventColor, calendar_color) AS displayColor,"
                        + " account_name, account_type, calendar_displayName, calendar_color, calendar_access_level,"
                        + " visible, ownerAccount FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        StringBuilder view = new StringBuilder("CREATE VIEW view_instances AS SELECT Instances._id AS _id,"
                + " Instances.event_id AS event_id, begin, end");
        try (Cursor columns = db.rawQuery("SELECT * FROM view_events LIMIT 0", null)) {
            for (String column : columns.getColumnNames())
                if (!column.equals("_id"))
                    view.append(", e.").append(column);
        }
        db.execSQL(view.append(" FROM Instances JOIN view_events e ON e._id = Instances.event_id").toString());
        return true;
    }

    /** The table a URI names: "calendars", "events", "reminders", "attendees", "colors", "instances/when/b/e". */
    private static String table(Uri uri, boolean forWrite) {
        List<String> path = uri.getPathSegments();
        switch (path.isEmpty() ? "" : path.get(0)) {
            case "calendars": return "Calendars";
            case "events": return forWrite ? "Events" : "view_events";
            case "reminders": return "Reminders";
            case "attendees": return "Attendees";
            case "colors": return "Colors";
            case "instances":
                if (!forWrite && path.size() == 4 && path.get(1).equals("when"))
                    return "view_instances";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String table = table(uri, false);
        if (table.equals("view_instances"))
            expand(Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(3)));
        String id = rowId(uri);
        return select(table, projection, id == null ? null : "_id=?", id, selection, selectionArgs, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri, true);
        ContentValues row = new ContentValues(values);
        if (table.equals("Events"))
            prepareEvent(row);
        else if (table.equals("Calendars"))
            colorFromKey(row, Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_COLOR, Colors.TYPE_CALENDAR,
                    new String[]{row.getAsString(Calendars.ACCOUNT_NAME), row.getAsString(Calendars.ACCOUNT_TYPE)});
        return ContentUris.withAppendedId(uri, insertRow(table, row));
    }

    /** What the platform provider checks and fills in on a new event. */
    private void prepareEvent(ContentValues row) {
        Long calendarId = row.getAsLong(Events.CALENDAR_ID);
        if (calendarId == null)
            throw new IllegalArgumentException("Event values must include a calendar_id");
        if (row.getAsLong(Events.DTSTART) == null)
            throw new IllegalArgumentException("DTSTART cannot be empty.");
        boolean hasEnd = row.getAsLong(Events.DTEND) != null;
        String duration = row.getAsString(Events.DURATION);
        if (!hasEnd && TextUtils.isEmpty(duration))
            throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
        if (hasEnd && !TextUtils.isEmpty(duration))
            throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
        if (!TextUtils.isEmpty(duration))
            durationMillis(duration);
        String[] calendar = calendar(calendarId);
        if (!row.containsKey(Events.ORGANIZER))
            row.put(Events.ORGANIZER, calendar[2]);
        if (row.getAsString(Events._SYNC_ID) == null && row.getAsString(Events.ORIGINAL_SYNC_ID) == null
                && !CalendarContract.ACCOUNT_TYPE_LOCAL.equals(calendar[1]))
            row.put(Events._SYNC_ID, UUID.randomUUID().toString());
        colorFromKey(row, Events.EVENT_COLOR_KEY, Events.EVENT_COLOR, Colors.TYPE_EVENT, calendar);
    }

    /** Account name, account type and owner account of a calendar. */
    private String[] calendar(Object calendarId) {
        try (Cursor calendar = db.rawQuery("SELECT account_name, account_type, ownerAccount FROM Calendars WHERE _id=?",
                new String[]{String.valueOf(calendarId)})) {
            if (!calendar.moveToFirst())
                throw new IllegalArgumentException("No calendar with _id " + calendarId);
            return new String[]{calendar.getString(0), calendar.getString(1), calendar.getString(2)};
        }
    }

    /** Sets the colour column from the colour that a key stands for among the account's colours. */
    private void colorFromKey(ContentValues row, String keyColumn, String colorColumn, int type, String[] account) {
        String key = row.getAsString(keyColumn);
        if (key == null)
            return;
        Long color = firstLong("SELECT color FROM Colors WHERE account_name=? AND account_type=? AND color_type=?"
                + " AND color_index=?", account[0], account[1], String.valueOf(type), key);
        if (color == null)
            throw new IllegalArgumentException("No colour " + key + " for account " + account[0]);
        row.put(colorColumn, color.intValue());
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri, true);
        String id = rowId(uri);
        ContentValues row = new ContentValues(values);
        if (id != null && table.equals("Events") && row.getAsString(Events.EVENT_COLOR_KEY) != null) {
            Long calendarId = firstLong("SELECT calendar_id FROM Events WHERE _id=?", id);
            if (calendarId != null)
                colorFromKey(row, Events.EVENT_COLOR_KEY, Events.EVENT_COLOR, Colors.TYPE_EVENT, calendar(calendarId));
        } else if (id != null && table.equals("Calendars") && row.getAsString(Calendars.CALENDAR_COLOR_KEY) != null) {
            colorFromKey(row, Calendars.CALENDAR_COLOR_KEY, Calendars.CALENDAR_COLOR, Colors.TYPE_CALENDAR,
                    calendar(id));
        }
        String clause = id == null ? null : "_id=?";
        int count = db.update(table, row, where(clause, selection), args(clause, id, selectionArgs));
        if (count > 0)
            changed();
        return count;
    }

    /** Deletes rows; an event takes its exceptions, reminders and attendees with it. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri, true);
        String id = rowId(uri);
        String clause = id == null ? null : "_id=?";
        String where = where(clause, selection);
        String[] args = args(clause, id, selectionArgs);
        if (table.equals("Events"))
            db.delete("Events", "original_sync_id IN (SELECT _sync_id FROM Events WHERE "
                    + (where == null ? "1" : where) + ")", args);
        int count = db.delete(table, where, args);
        db.delete("Reminders", "event_id NOT IN (SELECT _id FROM Events)", null);
        db.delete("Attendees", "event_id NOT IN (SELECT _id FROM Events)", null);
        if (count > 0)
            changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 2 && path.get(0).equals("time") ? "time/epoch" : null;
    }

    /** Fills Instances with every instance that overlaps [from, to]. */
    private void expand(long from, long to) {
        db.delete("Instances", null, null);
        Map<String, Set<Long>> replaced = new HashMap<>();
        try (Cursor exceptions = db.rawQuery("SELECT original_sync_id, originalInstanceTime FROM Events"
                + " WHERE original_sync_id IS NOT NULL AND originalInstanceTime IS NOT NULL", null)) {
            while (exceptions.moveToNext())
                replaced.computeIfAbsent(exceptions.getString(0), k -> new HashSet<>()).add(exceptions.getLong(1));
        }
        try (Cursor event = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, eventTimezone, rrule, rdate,"
                + " exdate, _sync_id, original_sync_id, eventStatus FROM Events WHERE dtstart IS NOT NULL", null)) {
            while (event.moveToNext()) {
                long id = event.getLong(0);
                long start = event.getLong(1);
                try {
                    long length = event.isNull(3) ? (event.isNull(2) ? 0 : event.getLong(2) - start)
                            : durationMillis(event.getString(3));
                    String rules = rules(event.getString(6), event.getString(7), event.getString(8));
                    if (rules == null) {
                        boolean cancelledException = !event.isNull(10) && !event.isNull(11)
                                && event.getInt(11) == Events.STATUS_CANCELED;
                        if (!cancelledException)
                            addInstance(id, start, start + length, from, to);
                        continue;
                    }
                    Set<Long> skip = event.isNull(9) ? Collections.emptySet()
                            : replaced.getOrDefault(event.getString(9), Collections.emptySet());
                    TimeZone zone = event.getInt(4) == 1 ? TimeZone.getTimeZone("UTC")
                            : event.isNull(5) ? TimeZone.getDefault() : TimeZone.getTimeZone(event.getString(5));
                    // the series starts at DTSTART's wall-clock time in its zone; the dates come back in UTC
                    DateIterator dates = DateIteratorFactory.createDateIterator(rules,
                            new Date(start + zone.getOffset(start)), zone, false);
                    dates.advanceTo(new Date(from - length));
                    while (dates.hasNext()) {
                        long begin = dates.next().getTime();
                        if (begin > to)
                            break;
                        if (!skip.contains(begin))
                            addInstance(id, begin, begin + length, from, to);
                    }
                } catch (ParseException | IllegalArgumentException e) {
                    // like the platform provider, an event whose recurrence cannot be read shows no instances
                }
            }
        }
    }

    private void addInstance(long eventId, long begin, long end, long from, long to) {
        if (begin > to || end < from)
            return;
        ContentValues row = new ContentValues();
        row.put(CalendarContract.Instances.EVENT_ID, eventId);
        row.put(CalendarContract.Instances.BEGIN, begin);
        row.put(CalendarContract.Instances.END, end);
        db.insertOrThrow("Instances", null, row);
    }

    /** RRULE, RDATE and EXDATE as content lines, or null for an event that does not recur. */
    private static String rules(String rrule, String rdate, String exdate) {
        if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate))
            return null;
        StringBuilder lines = new StringBuilder();
        if (!TextUtils.isEmpty(rrule))
            lines.append("RRULE:").append(rrule);
        dates(lines, "RDATE", rdate);
        dates(lines, "EXDATE", exdate);
        return lines.toString();
    }

    /** The provider keeps a zoned date list as "zone;dates", a UTC one as plain dates. */
    private static void dates(StringBuilder lines, String name, String value) {
        if (TextUtils.isEmpty(value))
            return;
        int zoneEnd = value.indexOf(';');
        lines.append(lines.length() > 0 ? "\n" : "").append(name);
        if (zoneEnd >= 0)
            lines.append(";TZID=").append(value, 0, zoneEnd).append(':').append(value.substring(zoneEnd + 1));
        else
            lines.append(':').append(value);
    }

    /** An RFC 2445 duration such as "PT1H30M" or "P1D", or "P3600S" as Android writes it, in milliseconds. */
    static long durationMillis(String duration) {
        Matcher parts = DURATION.matcher(duration);
        if (!parts.matches())
            throw new IllegalArgumentException("Bad DURATION value: " + duration);
        long seconds = 0;
        for (int i = 0; i < DURATION_SECONDS.length; i++)
            if (parts.group(i + 2) != null)
                seconds += Long.parseLong(parts.group(i + 2)) * DURATION_SECONDS[i];
        return ("-".equals(parts.group(1)) ? -seconds : seconds) * 1000;
    }
}
