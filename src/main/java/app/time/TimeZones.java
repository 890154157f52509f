package app.time;

import android.text.TextUtils;

import java.util.TimeZone;

/**
 * Time zones by id; an empty id means the device's zone.
 */
public final class TimeZones {
    private TimeZones() {
    }

    public static TimeZone getDefault() {
        return TimeZone.getDefault();
    }

    public static TimeZone getDefaultZone() {
        return getDefault();
    }

    public static TimeZone getTimeZone() {
        return getDefault();
    }

    public static TimeZone getTimeZone(String id) {
        return TextUtils.isEmpty(id) ? getDefault() : TimeZone.getTimeZone(id);
    }

    public static TimeZone getZone(String id) {
        return getTimeZone(id);
    }

    public static TimeZone toTimeZone(String id) {
        return getTimeZone(id);
    }
}
