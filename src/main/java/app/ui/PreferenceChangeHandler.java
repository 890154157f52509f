/*
 * Forwards each preference change to CalendarSettingsFragment.onActiveCalendarsChanged and returns
 * its result as the change's acceptance.
 */
package app.ui;

import android.preference.Preference;

public final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        return CalendarSettingsFragment.onActiveCalendarsChanged(preference, newValue);
    }
}
