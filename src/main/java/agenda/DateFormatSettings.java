/*
 * Immutable holder for the landscape flag, the separator text and the locale used when grid labels
 * are formatted.
 */
package agenda;

import java.util.Locale;

public class DateFormatSettings {
    public final boolean isLandscape;
    public final String separator;
    public final Locale locale;

    public DateFormatSettings(final boolean isLandscape,
                              final String separator, final Locale locale) {
        this.isLandscape = isLandscape;
        this.separator = separator;
        this.locale = locale;
    }

    public String getSeparator() {
        return separator;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public Locale getLocale() {
        return locale;
    }
}
