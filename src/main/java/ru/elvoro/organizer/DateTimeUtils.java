/*
 * Static helpers that build and convert dates between Date, Calendar, epoch milliseconds and the
 * Google API client's DateTime, either in local time or shifted so that the UTC fields carry the
 * local wall-clock values. Week settings (first day, minimal days in first week, weekend days) are
 * read lazily from PreferenceHelper into static caches that clearCaches resets. The list of
 * selectable time zones is built once from resources under a read-write lock, sorted by current
 * offset, and handed out as copies. Formatting helpers combine the system date order, the given
 * pattern or the month strings set up in the static block.
 */
package ru.elvoro.organizer;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.google.api.client.util.DateTime;

import app.time.AppLog;
import app.time.TextFormatter;
import app.time.TimeZones;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.elvoro.organizer.trial.R;

public final class DateTimeUtils {
    public static final String UTC_ZONE_ID = "UTC";

    /**
     * Null means not loaded yet; the synchronized getters fill them on first use, and they keep
     * their value until clearCaches runs.
     */
    public static Integer firstDayOfWeekCache;
    public static int[] weekendDaysCache;
    public static Integer minDaysInFirstWeekCache;

    public static final int BASE_YEAR = 1900;

    public static DateTime toDateTime(long timeInMilliseconds) {
        return new DateTime(new Date(timeInMilliseconds), TimeZones.getDefault());
    }

    // Creates a UTC Date for a calendar day
    public static Date createUtcDate(int year, int month, int dayOfMonth) {
        // Builds local midnight and then applies removeTimeZoneOffset, so the UTC fields of the
        // result equal the given year, month and day.
        return removeTimeZoneOffset(createLocalDate(year, month, dayOfMonth, 0, 0));
    }

    // Creates a UTC Date for a specific time
    public static Date createUtcDateTime(int year, int month, int dayOfMonth, int hour, int minutes) {
        return removeTimeZoneOffset(createLocalDate(year, month, dayOfMonth, hour, minutes));
    }

    /**
     * A new SimpleDateFormat is created per call with the default locale, so no formatter instance
     * is shared between callers.
     */
    public static String formatWithPattern(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatShortDate(Date date) {
        return formatWithPattern("E, d MMM", date);
    }

    /**
     * With russianSymbols, a month pattern such as MMMM prints the twelve strings set in the
     * static block instead of the locale's own month names.
     */
    public static String formatWithRussianMonths(String pattern, Date date) {
        return new SimpleDateFormat(pattern, russianSymbols).format(date);
    }

    public static boolean isBefore(Date a, Date b) {
        return a.compareTo(b) < 0;
    }

    public static boolean isNotBefore(Date a, Date b) {
        return a.compareTo(b) >= 0;
    }

    /**
     * Both dates are truncated to midnight in the JVM default zone, so two instants are the same
     * day only by that zone's calendar.
     */
    public static boolean isSameDay(Date a, Date b) {
        return startOfDay(a).equals(startOfDay(b));
    }

    public static Date toDate(DateTime timestamp) {
        // The constructor fields are irrelevant; setTimeInMillis overwrites them, so only the
        // DateTime's instant is carried over, read in the default zone.
        Calendar calendar = new GregorianCalendar(0, 0, 0, 0, 0);
        calendar.setTimeInMillis(timestamp.getValue());
        return calendar.getTime();
    }

    public static Calendar toCalendar(DateTime timestamp) {
        GregorianCalendar c = new GregorianCalendar(0, 0, 0, 0, 0);
        c.setTimeInMillis(timestamp.getValue());
        return c;
    }

    public static GregorianCalendar toGregorianCalendar(Date date) {
        GregorianCalendar c = new GregorianCalendar(0, 0, 0, 0, 0);
        c.setTimeInMillis(date.getTime());
        return c;
    }

    public static DateTime getTodayDateTime() {
        // Midnight of today's date in the TimeZones.getDefault zone, taken from
        // getTodayUtcCalendar.
        return new DateTime(getTodayUtcCalendar().getTimeInMillis());
    }

    public static DateTime getNowDateTime() {
        return new DateTime(new GregorianCalendar().getTime(), TimeZones.getDefault());

    }

    /**
     * Synchronized so that concurrent first calls load the preference once. A stored value of 8 is
     * replaced by the default Calendar's own minimal days, and the replaced value is what gets
     * cached.
     */
    public static synchronized int getMinDaysInFirstWeek() {
        if (minDaysInFirstWeekCache == null) {
            minDaysInFirstWeekCache = PreferenceHelper.getDaysInFirstWeek();
            // 8 selects the locale default
            if (minDaysInFirstWeekCache == PreferenceHelper.DEFAULT_DAYS_IN_FIRST_WEEK) {
                minDaysInFirstWeekCache = Calendar.getInstance().getMinimalDaysInFirstWeek();
            }
        }
        return minDaysInFirstWeekCache;
    }


    /**
     * Parses each preference string as an int. An entry that is not numeric throws
     * NumberFormatException, and an empty array means isWeekend never reports true. The values are
     * compared against Calendar.DAY_OF_WEEK, so they are expected to be 1 (Sunday) to 7
     * (Saturday).
     */
    public static synchronized int[] getWeekendDays() {
        if (weekendDaysCache == null) {
            String[] defaultWeekendDays = PreferenceHelper.getDaysOff();
            int result[] = new int[defaultWeekendDays.length];
            for (int i = 0; i <= defaultWeekendDays.length - 1; i++) {
                result[i] = Integer.parseInt(defaultWeekendDays[i]);
            }
            weekendDaysCache = result;
        }
        return weekendDaysCache;
    }

    /**
     * Resets all three caches so the next getter call reads the preferences again.
     */
    public static void clearCaches() {
        firstDayOfWeekCache = null;
        weekendDaysCache = null;
        minDaysInFirstWeekCache = null;
    }

    /**
     * Same lazy pattern as getMinDaysInFirstWeek: 8 maps to the locale's first day, and the result
     * is a Calendar day constant from 1 to 7.
     */
    public static synchronized int getFirstDayOfWeek() {
        if (firstDayOfWeekCache == null) {
            firstDayOfWeekCache = PreferenceHelper.getFirstDayOfWeek();
            // 8 selects the locale default
            if (firstDayOfWeekCache == PreferenceHelper.DEFAULT_FIRST_DAY_OF_WEEK) {
                firstDayOfWeekCache = Calendar.getInstance().getFirstDayOfWeek();
            }
        }

        return firstDayOfWeekCache;
    }

    public static String formatLongDate(Context ctx, Date date) {
        Locale locale = Locale.getDefault();
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        if (locale.getCountry().equalsIgnoreCase("RU")) {
            dfs.setMonths(russianMonthNames);
        }
        // The result uses the long date format of the given context, applied to the date in the
        // default zone.
        return DateFormat.getLongDateFormat(ctx).format(date);
    }

    public static int getWeekOfYear(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Re-creates the day at local midnight in the TimeZones.getDefault zone and applies the
        // user's week settings, so the week number follows preferences rather than the locale. For
        // example, with Monday first and four minimal days the numbering matches ISO weeks.
        Calendar c2 = createCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        c2.setFirstDayOfWeek(DateTimeUtils.getFirstDayOfWeek());
        c2.setMinimalDaysInFirstWeek(DateTimeUtils.getMinDaysInFirstWeek());
        return c2.get(Calendar.WEEK_OF_YEAR);
    }

    public static CharSequence formatFullDate(Context context, Date date) {
        Locale locale = Locale.getDefault();
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        if (locale.getCountry().equalsIgnoreCase("RU")) {
            dfs.setMonths(russianMonthNames);
        }
        // The month is abbreviated, the day has no leading zero and the weekday is spelled in
        // full; all three are formatted from the same instant.
        CharSequence monthString = DateFormat.format("MMM", date.getTime());
        CharSequence day = DateFormat.format("d", date.getTime());
        CharSequence weekDayName = DateFormat.format("EEEE", date.getTime());
        String comma = context.getString(R.string.comma);
        char[] order;
        try {
            // Fixes the position of day and month from the system date order; if the order cannot
            // be determined, day-month-year is used.
            order = DateFormat.getDateFormatOrder(context);
        } catch (IllegalArgumentException e1) {
            AppLog.logException(DateTimeUtils.class, e1);
            order = new char[]{'d', 'M', 'y'};
        }
        StringBuilder sb = new StringBuilder();
        // The three switches write day and month in system order and skip 'y'. A space is added
        // only when something precedes it, so the order M,d,y gives month, space, day.
        switch (order[0]) {
            case 'M':
                sb.append(monthString);
                break;
            case 'd':
                sb.append(day);
                break;
        }
        switch (order[1]) {
            case 'M':
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(monthString);
                break;
            case 'd':
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(day);
                break;
        }
        switch (order[2]) {
            case 'M':
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(monthString);
                break;
            case 'd':
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(day);
                break;
        }
        sb.append(comma);
        // Records where the text after the comma starts, so TextFormatter can treat the
        // upper-cased weekday as a separate span.
        int weekDayStartPos = sb.length();
        sb.append(" ");
        sb.append(weekDayName.toString().toUpperCase());
        Time currentTime = sharedTime;
        currentTime.setToNow();
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year. The year is
        // appended only when the date lies outside the current year.
        if (currentTime.year != date.getYear() + BASE_YEAR) {
            // Date is in other year
            CharSequence yearString = DateFormat.format("yyyy", date.getTime());
            sb.append(comma);
            sb.append(" ");
            sb.append(yearString);
        }
        return TextFormatter.format(sb.toString(), weekDayStartPos);
    }

    /**
     * Default-locale symbols whose month names are replaced by the twelve strings below;
     * formatWithRussianMonths uses them.
     */
    public static final DateFormatSymbols russianSymbols;

    public static final Time sharedTime = new Time();

    static {
        // Index 0 is January, matching the zero-based Calendar.MONTH numbering.
        String[] months = new String[12];
        months[0] = "января";
        months[1] = "февраля";
        months[2] = "марта";
        months[3] = "апреля";
        months[4] = "мая";
        months[5] = "июня";
        months[6] = "июля";
        months[7] = "августа";
        months[8] = "сентября";
        months[9] = "октября";
        months[10] = "ноября";
        months[11] = "декабря";
        russianSymbols = new DateFormatSymbols();
        russianSymbols.setMonths(months);
    }

    /**
     * The same twelve strings as in the static block, kept as a plain array, also indexed from
     * January = 0.
     */
    public final static String[] russianMonthNames = new String[]{"января", "февраля",
            "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};


    /**
     * Guards the lazy build of timeZones: readers share the read lock, and the single build runs
     * under the write lock.
     */
    public static final ReentrantReadWriteLock timeZoneLock = new ReentrantReadWriteLock();
    public static ArrayList<TimeZoneEntry> timeZones;

    /**
     * A read lock cannot be upgraded, so it is released before the write lock is taken and taken
     * again afterwards. The list is built once, and every caller gets a copy, so callers may add
     * to or sort their list without touching the cache.
     */
    public static List<TimeZoneEntry> getTimeZones(Context context) {
        timeZoneLock.readLock().lock();
        if(timeZones == null) {
            timeZoneLock.readLock().unlock();
            timeZoneLock.writeLock().lock();
            try {
                // cache could be refreshed while we were waiting for lock
                if (timeZones == null) {
                    // Labels are read by the same index as values, so both resource arrays must
                    // have the same length and order.
                    String[] tzValues = context.getResources().getStringArray(R.array.timezone_values);
                    String[] tzLabels = context.getResources().getStringArray(R.array.timezone_labels);
                    timeZones = new ArrayList<>(tzValues.length);
                    Calendar cal = Calendar.getInstance();

                    for (int i = 0; i <= tzValues.length - 1; i++) {
                        String id = tzValues[i];
                        String displayName = tzLabels[i];
                        String formattedDisplayName = formatTimeZoneLabel(context, id, displayName, cal);
                        timeZones.add(new TimeZoneEntry(id, formattedDisplayName));
                    }

                    // Sorts by each zone's current offset and then by label, so the list runs from
                    // the most western offset to the most eastern.
                    Collections.sort(timeZones);
                }
            } finally {
                    timeZoneLock.writeLock().unlock();
            }
            timeZoneLock.readLock().lock();
        }

        try {
            // A shallow copy; sharing the entries is harmless because their fields are final.
            return (List<TimeZoneEntry>) timeZones.clone();
        } finally {
            timeZoneLock.readLock().unlock();
        }
    }

    /**
     * Returns the cached list plus tzId when it is missing. Entries are equal by id alone, so an
     * existing entry with a different label is kept and nothing is added. After an insert the list
     * is sorted again, so the new zone lands at its offset position.
     */
    public static List<TimeZoneEntry> getTimeZonesIncluding(Context context, String tzId) {
        List<TimeZoneEntry> timeZones= getTimeZones(context);
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZones.getTimeZone(tzId);
        String formattedDisplayName = formatTimeZoneLabel(context, tzId, tz.getDisplayName(), cal);

        TimeZoneEntry testItem = new TimeZoneEntry(tzId, formattedDisplayName);
        if (!timeZones.contains(testItem)) {
            timeZones.add(testItem);
            Collections.sort(timeZones);
        }

        return timeZones;
    }

    public static void nextDay(Calendar dayCal) {
        // Adds one calendar day, so local time of day stays the same even across a daylight-saving
        // change.
        dayCal.add(Calendar.DATE, 1);
    }

    public static boolean isInSameDay(Calendar dayCal, long timeMillis) {
        long dayStartMs = dayCal.getTimeInMillis();
        // dayCal is expected to sit at the start of a day; the window is a fixed 86,400,000 ms
        // from that instant.
        return (timeMillis >= dayStartMs) && (timeMillis < (dayStartMs + 86400000L));
    }

    public static boolean isToday(Calendar dayCal) {
        // Checks whether dayCal's instant falls in the 24-hour window starting at today's local
        // midnight in the JVM default zone.
        long todayStartMs = getTodayCalendar().getTimeInMillis();
        long dayMs = dayCal.getTimeInMillis();
        return (dayMs >= todayStartMs) && (dayMs < (todayStartMs + 86400000L));
    }

    public static boolean isWeekend(Calendar dayCalendar)
    {
        int[] weekendDays = getWeekendDays();
        // Compared with the cached preference values from getWeekendDays.
        int dayOfWeek = dayCalendar.get(Calendar.DAY_OF_WEEK);
        for (int i : weekendDays) {
            if (i == dayOfWeek) {
                return true;
            }
        }
        return false;
    }

    public static Date addField(Date date, int field, int amount) {
        // The field and amount follow Calendar.add rules, so for example adding months clamps the
        // day to the target month's length.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    public static String formatTimeZoneLabel(Context context, String tzId, String tzDiplayName, Calendar cal)
    {
        TimeZone tz = TimeZones.getTimeZone(tzId);
        // Uses the offset that applies at the calendar's date, so a zone in daylight saving shows
        // its summer offset.
        long rawOffsetInMs = tz.getOffset(cal.get(Calendar.ERA), cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.MILLISECOND));
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        timeFormat.setTimeZone(TimeZones.getTimeZone(UTC_ZONE_ID));
        // The sign is written separately, so the offset is formatted as a positive time
        Date offsetDate = new Date(Math.abs(rawOffsetInMs));
        return String.format("(GMT%s%s) %s", (rawOffsetInMs < 0) ? "-" : "+", timeFormat.format(offsetDate), tzDiplayName);
    }

    /**
     * Immutable pair of zone id and label. Equality and hash use the id only, while ordering uses
     * offset and then label, so compareTo is not consistent with equals.
     */
    public static final class TimeZoneEntry implements Comparable<TimeZoneEntry> {
        public final String id;
        public final String displayName;

        public TimeZoneEntry(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        /**
         * Recomputed from the current time on every call, so the offset reflects today's
         * daylight-saving state; it is boxed for compareTo.
         */
        public final Integer getOffset() {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZones.getTimeZone(this.id);
            return tz.getOffset(cal.get(Calendar.ERA), cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.MILLISECOND));
        }

        @Override
        public int compareTo(DateTimeUtils.TimeZoneEntry other) {
            // A null argument compares as equal.
            if (other == null) return 0;
            int compared = this.getOffset().compareTo(other.getOffset());
            if (compared != 0) return compared;
            return this.displayName.compareTo(other.displayName);
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getId() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.displayName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || !(o instanceof TimeZoneEntry)) return false;

            return id.equals(((TimeZoneEntry) o).id);

        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public static long addMonths(long startMs, int months) {
        // Calendar month addition clamps the day, so a day-31 start plus one month lands on the
        // last day of a 30-day month.
        Calendar date = Calendar.getInstance(TimeZones.getDefault());
        date.setTimeInMillis(startMs);
        date.add(Calendar.MONTH, months);
        return date.getTimeInMillis();
    }

    public static Date withDate(Date date, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Months are zero-based and the time of day is kept. The default Calendar is lenient, so
        // an out-of-range day rolls into the next month.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar.getTime();
    }

    public static void setCalendarDate(Calendar calendar, int year, int monthOfYear, int dayOfMonth) {
        // Mutates the given calendar in place; time fields are left as they were.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    public static Date withTime(Date date, int hourOfDay, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Milliseconds are kept from the input date, so the result is not necessarily on a whole
        // second.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTime();
    }

    public static void setCalendarTime(Calendar calendar, int hourOfDay, int minute, int second) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
    }

    public static void setCalendarTimeZone(Calendar calendar, int hourOfDay, int minute, String tzId) {
        // The date fields are read before the zone change because setTimeZone alone keeps the
        // instant and would shift the wall date. Setting them again keeps the same calendar date
        // in the new zone, with the given hour and minute; seconds and milliseconds are kept.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeZone(TimeZones.getTimeZone(tzId));

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
    }

    public static void truncateToUtcDay(Calendar calendar) {
        // Same read-then-reset step as setCalendarTimeZone, ending at 00:00:00.000 UTC of the
        // calendar's wall date.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeZone(TimeZones.getTimeZone(UTC_ZONE_ID));

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Date startOfDay(Date day) {
        // Midnight in the JVM default zone.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(day);
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        return gc.getTime();
    }

    public static Date addTimeZoneOffset(Date d) {
        // getTimezoneOffset is in minutes and positive west of UTC. At UTC+3 it returns -180, so
        // this subtracts three hours, undoing removeTimeZoneOffset. The offset is taken at d's own
        // instant.
        return new Date(d.getTime() + d.getTimezoneOffset() * 60 * 1000);
    }


    /**
     * Creates a calendar whose instant is shifted by the local time zone offset of the provided calendar's time.
     */
    public static Calendar toLocalCalendar(Calendar utcCalendar) {
        // The offset comes from the JVM default zone at the calendar's instant; the returned
        // calendar is in the TimeZones.getDefault zone.
        Date utcDate = new Date(utcCalendar.getTimeInMillis() + utcCalendar.getTime().getTimezoneOffset() * 60 * 1000);
        Calendar localCalendar = Calendar.getInstance(TimeZones.getDefault());
        localCalendar.setTime(utcDate);
        return localCalendar;
    }

    /**
     * Shifts the date so that its UTC fields match its local date/time fields
     */
    public static Date removeTimeZoneOffset(Date d) {
        // At UTC+3 local midnight is 21:00 UTC of the day before. getTimezoneOffset gives -180, so
        // three hours are added, giving 00:00 UTC of the intended day.
        return new Date(d.getTime() - d.getTimezoneOffset() * 60 * 1000);
    }

    /**
     * Creates calendar in specified timezone with date/time specified by parameters
     */
    public static Calendar createCalendarInZone(int year, int month, int day, int hour, int minute, String timeZoneId) {
        // getInstance starts at the current moment, so seconds and milliseconds are cleared
        // explicitly; otherwise leftover values from the current time would remain.
        Calendar date = Calendar.getInstance(TimeZones.getTimeZone(timeZoneId));
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /**
     * Creates calendar in specified timezone and at midnight
     */
    public static Calendar createDayInZone(int year, int month, int day, String timeZoneId) {
        return createCalendarInZone(year, month, day, 0, 0, timeZoneId);
    }

    /**
     * Creates a calendar with the first day of the given calendar's month.
     */
    public static Calendar getFirstDayOfMonth(Calendar date) {
        return createCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
    }

    /**
     * Creates a calendar at midnight of the given date
     */
    public static Calendar createCalendar(int year, int month, int dayOfMonth) {
        // Local midnight in the TimeZones.getDefault zone; month is zero-based.
        return createCalendarWithFields(year, month, dayOfMonth, 0, 0, 0, 0);
    }

    /**
     * Creates a calendar with the given date and time fields
     */
    public static Calendar createCalendarWithFields(int year, int month, int dayOfMonth,
                                                    int hourOfDay, int minute, int second, int millisecond) {
        // Every field is overwritten, so nothing from the current moment remains apart from the
        // zone and era.
        Calendar date = Calendar.getInstance(TimeZones.getDefault());
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, second);
        date.set(Calendar.MILLISECOND, millisecond);
        return date;
    }

    public static Calendar calendarForMillis(long ms) {
        Calendar calendar = Calendar.getInstance();
        // The instant is set first; the following zone change keeps that instant and only changes
        // which zone the fields are read in.
        calendar.setTimeInMillis(ms);
        calendar.setTimeZone(TimeZones.getDefault());
        return calendar;
    }

    public static Calendar getTodayCalendar() {
        // Midnight of today in the JVM default zone.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Calendar getTodayUtcCalendar() {
        // Takes today's date as seen in the JVM default zone and sets midnight of that date in the
        // TimeZones.getDefault zone.
        Calendar todayLocalCal = new GregorianCalendar();
        Calendar date = Calendar.getInstance(TimeZones.getDefault());
        date.set(Calendar.YEAR, todayLocalCal.get(Calendar.YEAR));
        date.set(Calendar.MONTH, todayLocalCal.get(Calendar.MONTH));
        date.set(Calendar.DAY_OF_MONTH, todayLocalCal.get(Calendar.DAY_OF_MONTH));
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    public static Date getFirstDayOfCurrentMonth() {
        Date now = new Date();
        // Date.getYear counts from 1900; the result is the first day of the current month at 00:00
        // UTC, through createUtcDate.
        return createUtcDate(now.getYear() + BASE_YEAR, now.getMonth(), 1);
    }

    public static Date createDateAtMidnight(int year, int month, int day) {
        return createLocalDate(year, month, day, 0, 0);
    }

    public static Date createLocalDate(int year, int month, int day, int hour, int minute) {
        // Uses the JVM default zone with seconds and milliseconds at zero; month is zero-based.
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    public static Date createUtcDateAtMidnight(int year, int month, int day) {
        return removeTimeZoneOffset(createDateAtMidnight(year, month, day));
    }

    public static DateTime createUtcDateTimeAtMidnight(int year, int month, int day) {
        // The UTC-shifted midnight, carried with the TimeZones.getDefault zone for its offset.
        return new DateTime(createUtcDateAtMidnight(year, month, day), TimeZones.getDefault());
    }

    public static DateTime toDateTimeFromMillis(long millis) {
        Date date = new Date(millis);
        // Shifts the instant so that its UTC fields show the local wall-clock time before wrapping
        // it.
        return new DateTime(removeTimeZoneOffset(date), TimeZones.getDefault());
    }

    public static DateTime toDateTimeFromDate(Date date) {
        return toDateTimeFromMillis(date.getTime());
    }
}
