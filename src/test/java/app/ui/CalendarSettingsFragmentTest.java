package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.OrganizerPreferenceActivity;

/** The settings screen: what the user picks there is what the rest of the app reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class CalendarSettingsFragmentTest {
    @After
    public void forgetWeekSettings() {
        DateTimeUtils.clearCaches();
    }

    @Test
    public void firstDayOfWeekAndColourThemeChosenInTheSettingsAreApplied() {
        OrganizerPreferenceActivity activity = Robolectric.buildActivity(OrganizerPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CalendarSettingsFragment settings = (CalendarSettingsFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ListView list = settings.getView().findViewById(android.R.id.list);
        assertEquals(Calendar.SUNDAY, DateTimeUtils.getFirstDayOfWeek());

        choose(list, settings.firstDayPref, String.valueOf(Calendar.MONDAY));
        choose(list, settings.colorThemePref, activity.getString(R.string.pref_colortheme_value_dark));

        assertEquals(Calendar.MONDAY, DateTimeUtils.getFirstDayOfWeek());
        assertEquals(activity.getString(R.string.pref_colortheme_label_dark), settings.colorThemePref.getSummary().toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.Theme_Organizer, main.getThemeResId());
    }

    /** Taps the setting's line, then the value's line in the list it opens. */
    private static void choose(ListView list, ListPreference preference, String value) {
        ListAdapter lines = list.getAdapter();
        for (int i = 0; i < lines.getCount(); i++) {
            if (lines.getItem(i) == preference) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(preference.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
