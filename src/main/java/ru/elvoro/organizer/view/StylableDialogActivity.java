/*
 * A base class for dialog-style activities. It applies the app theme before creation, sets the
 * title from a resource that each subclass supplies, and reports start and stop to
 * ActivityTracker. Subclasses can call enableFinishOnTouchOutside to let a tap outside close them.
 */
package ru.elvoro.organizer.view;

import android.os.Build;
import android.os.Bundle;

import org.holoeverywhere.app.Activity;

import ru.elvoro.organizer.ActivityTracker;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public abstract class StylableDialogActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views created later use it. On
        // Ice Cream Sandwich and newer, the dialog theme variants are used, and on older versions
        // the regular organizer themes are used.
        setTheme(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                OrganizerApplication.getThemeResId(
        	    R.style.Holo_Theme_Organizer_Dialog_Light,
																R.style.Holo_Theme_Organizer_Dialog_Dark,
																R.style.Holo_Theme_Organizer_Dialog_Mixed,
																R.style.Holo_Theme_Organizer_Dialog_Light)
                : OrganizerApplication.getThemeResId(
        	    R.style.Holo_Theme_Organizer_Light,
																R.style.Holo_Theme_Organizer_Dark,
																	R.style.Holo_Theme_Organizer_Mixed,
																	R.style.Holo_Theme_Organizer_Light));
        super.onCreate(savedInstanceState);
        // The title comes from the subclass, after super.onCreate, so every subclass must return a
        // valid string resource id.
        setTitle(getString(getTitleResId()));
    }

    /**
     * activity could be finished by tap on outside it area.
     */
    protected void enableFinishOnTouchOutside() {
        // setFinishOnTouchOutside exists only from Honeycomb on, so on older versions this call
        // does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported after the framework calls, which pairs one tracker start
        // with one tracker stop for each visible period.
        ActivityTracker.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.activityStopped(this);
    }

    protected abstract int getTitleResId();
}
