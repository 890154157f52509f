package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.OnBootReceiver;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;

/** The main screen as the launcher starts it, with the host in place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The gates keep the purchases they read; later tests find them unpaid again. */
    @After
    public void forgetPurchases() {
        ShadowContentResolver.reset();
        FeatureChecker.check(null);
    }

    /** Starts what the manifest names as the launcher, as the home screen would. */
    private Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent.setClassName(app, name))
                .setup().get();
    }

    @Test
    public void launcherOpensTheMainScreenWithToolbarAndDrawersOnTheRememberedView() throws Exception {
        MainActivity main = (MainActivity) launch();

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(main.findViewById(R.id.left_drawer_container));
        assertNotNull(main.findViewById(R.id.right_drawer_container));
        assertEquals(PreferenceHelper.ViewType.CALENDAR, main.viewType);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, OnBootReceiver.class)));

        ListView left = main.findViewById(R.id.left_drawer_list);
        ListView right = main.findViewById(R.id.right_drawer_list);
        assertEquals(2 + main.viewEntries.size() + 7, left.getAdapter().getCount());
        assertTrue(right.getAdapter().getCount() >= 5);

        left.performItemClick(null, 2 + main.viewEntries.size() + 1, 0); // the commands' second line: settings
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(OrganizerPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(OrganizerPreferenceActivity.class, settings).setup().get()
                .getFragmentManager().findFragmentById(R.id.fragment_container));

        left.performItemClick(null, 1, 1); // the views group's first line: the agenda
        main.finish();
        MainActivity second = (MainActivity) launch();

        assertEquals(PreferenceHelper.ViewType.AGENDA, second.viewType);
        assertEquals(app.getString(R.string.agenda_view), ((Toolbar) second.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void buyDialogComesOnceTheTrialHasExpired() throws Exception {
        launch();
        Date expiry = PreferenceHelper.getTrialExpiry();
        assertTrue(expiry.getTime() > System.currentTimeMillis() + 20L * 24 * 3600_000);
        assertFalse(shownTitles().contains(app.getString(R.string.buy_dialog_title)));

        PreferenceHelper.setTrialExpiry(new Date(System.currentTimeMillis() - 60_000));
        launch();

        assertTrue(shownTitles().contains(app.getString(R.string.buy_dialog_title)));
        assertTrue(shownTitles().toString(), shownTitles().contains(app.getString(R.string.licence_refused_title)));
    }

    @Test
    public void inTheFullVersionTheRatingPromptComesAtTheStart() throws Exception {
        ShadowContentResolver.registerProviderInternal(BillingHelper.STORE_AUTHORITY, new PurchaseActivityTest.PaidStore());
        Calendar asked = Calendar.getInstance();
        asked.add(Calendar.DAY_OF_MONTH, -14);
        PreferenceHelper.setRatingQuestionDate(asked);
        launch();

        assertTrue(shownTitles().toString(), shownTitles().contains(app.getString(R.string.rate_us)));
    }

    @Test
    public void mainScreenClosedWithinItsFirstSecondLeavesNoHintsToRun() {
        PreferenceHelper.setLaunchCount(2); // the third launch brings the hints
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // turned at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(0, PreferenceHelper.getLastShowHintTime(TutorialHints.LEFT_DRAWER_FLAG));
    }

    private static List<String> shownTitles() {
        List<String> titles = new java.util.ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
            }
        }
        return titles;
    }
}
