/*
 * Immutable holder for the 24-hour flag, the separator text and the locale used when grid labels
 * are formatted.
 */
package agenda;

import java.util.Locale;

public class DateFormatSettings {
    public final boolean is24HourFormat;
    public final String separator;
    public final Locale locale;

    public DateFormatSettings(final boolean is24HourFormat,
                              final String separator, final Locale locale) {
        this.is24HourFormat = is24HourFormat;
        this.separator = separator;
        this.locale = locale;
    }

    public String getSeparator() {
        return separator;
    }

    public boolean is24HourFormat() {
        return is24HourFormat;
    }

    public Locale getLocale() {
        return locale;
    }
}
