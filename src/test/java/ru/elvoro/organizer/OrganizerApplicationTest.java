package ru.elvoro.organizer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

import ru.elvoro.organizer.trial.R;

/** The application's start-up and its change hub. */
@RunWith(RobolectricTestRunner.class)
public class OrganizerApplicationTest {
    private final OrganizerApplication app = (OrganizerApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startsWhenTheFirstLaunchIsDoneButNoInstallDateIsStored() {
        PreferenceHelper.setFirstLaunchDone();
        PreferenceHelper.getPreferences().edit()
                .remove(app.getString(R.string.pref_install_date_key))
                .remove(app.getString(R.string.pref_date_question_of_rating_key)).commit();

        app.onCreate();

        assertNull(PreferenceHelper.getRatingQuestionDate());
    }

    @Test
    public void aCalendarChangeTellsThePagesToReload() {
        AtomicInteger reloads = new AtomicInteger();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.incrementAndGet();
            }
        }, new IntentFilter(DataChangedDetector.ACTION_DATA_CHANGED));

        lbm.sendBroadcast(new Intent(DataChangedDetector.ACTION_CALENDAR_CHANGED));
        ShadowLooper.idleMainLooper();

        // LocalBroadcastManager outlives the test's application, so detectors of earlier tests hear it too
        assertTrue(reloads.get() > 0);
    }
}
