package app.time;

import android.text.TextUtils;

/**
 * RFC 5545 DURATION values, as the calendar provider stores them ("P3600S", "PT1H30M", "P1D", "-P2W").
 */
public final class DurationUtils {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private DurationUtils() {
    }

    /** Milliseconds of a duration; 0 for an empty one. */
    public static long toMillis(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        String s = duration.trim().toUpperCase();
        int sign = 1;
        int i = 0;
        if (s.charAt(0) == '+' || s.charAt(0) == '-') {
            sign = s.charAt(0) == '-' ? -1 : 1;
            i++;
        }
        if (i >= s.length() || s.charAt(i) != 'P') {
            throw new IllegalArgumentException("Not a duration: " + duration);
        }
        long millis = 0;
        long number = -1;
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                number = (number < 0 ? 0 : number * 10) + (c - '0');
                continue;
            }
            if (c == 'T') {
                continue;
            }
            if (number < 0) {
                throw new IllegalArgumentException("Not a duration: " + duration);
            }
            switch (c) {
                case 'W': millis += number * WEEK; break;
                case 'D': millis += number * DAY; break;
                case 'H': millis += number * HOUR; break;
                case 'M': millis += number * MINUTE; break;
                case 'S': millis += number * SECOND; break;
                default: throw new IllegalArgumentException("Not a duration: " + duration);
            }
            number = -1;
        }
        return sign * millis;
    }

    /** A duration in whole seconds, the form the calendar provider writes ("P3600S"). */
    public static String toDurationString(long millis) {
        return (millis < 0 ? "-P" : "P") + Math.abs(millis) / SECOND + "S";
    }
}
