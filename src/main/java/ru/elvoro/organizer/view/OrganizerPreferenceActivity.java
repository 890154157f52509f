/*
 * A settings screen that supplies its layout and title to the toolbar base class and places a
 * CalendarSettingsFragment in its fragment container.
 */
package ru.elvoro.organizer.view;

import android.os.Bundle;

import app.ui.BaseToolbarActivity;
import app.ui.CalendarSettingsFragment;

import ru.elvoro.organizer.trial.R;

public class OrganizerPreferenceActivity extends BaseToolbarActivity {

    public OrganizerPreferenceActivity() {
        super(0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.menu_preferences;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using replace means that on each create, any fragment already in the container is
        // swapped out rather than stacked under a new one.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new CalendarSettingsFragment()).commit();
    }
}
