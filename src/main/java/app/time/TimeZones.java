package app.time;

import android.text.TextUtils;

import java.util.TimeZone;

/**
 * The app's date-math zone and time zones by id. Task due dates, grid days and the other
 * calendar days are kept as UTC wall-clock values (midnight UTC of the local date; see
 * DateTimeUtils.getTodayUtcCalendar, createUtcDate and removeTimeZoneOffset/addTimeZoneOffset),
 * so getDefault, getDefaultZone and getTimeZone() are UTC, not the device's zone. By id, an
 * empty id means the device's zone.
 */
public final class TimeZones {
    private TimeZones() {
    }

    public static TimeZone getDefault() {
        return TimeZone.getTimeZone("UTC");
    }

    public static TimeZone getDefaultZone() {
        return getDefault();
    }

    public static TimeZone getTimeZone() {
        return getDefault();
    }

    public static TimeZone getTimeZone(String id) {
        return TextUtils.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public static TimeZone getZone(String id) {
        return getTimeZone(id);
    }

    public static TimeZone toTimeZone(String id) {
        return getTimeZone(id);
    }
}
