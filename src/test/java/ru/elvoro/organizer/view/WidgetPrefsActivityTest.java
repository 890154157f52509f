package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;

import host.Host;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.homescreenwidget.WidgetProviderCalendar_4x4;
import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;

/** A widget's settings screen as the launcher opens it when the widget is added. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class WidgetPrefsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The gates keep the purchases they read; later tests find them unpaid again. */
    @After
    public void forgetPurchases() {
        ShadowContentResolver.reset();
        FeatureChecker.check(null);
    }

    private static <A extends Activity> A configure(Class<A> screen, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void savingATextSizeRedrawsTheWidgetWithIt() {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = launcher.createWidget(WidgetProviderCalendar_4x4.class, R.layout.widget_grid);
        WidgetCalendarPrefsActivity screen = configure(WidgetCalendarPrefsActivity.class, widgetId);

        ((SeekBar) screen.findViewById(R.id.widget_prefs_calendar_text_size)).setProgress(12);
        shadowOf(screen).clickMenuItem(R.id.commandline_save);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(22, PreferenceHelper.getWidgetSettings(widgetId).calendarTextSize);
        TextView title = launcher.getViewFor(widgetId).findViewById(R.id.widget_grid_name);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, app.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
    }

    @Test
    public void theDemoMarksShowUntilTheWidgetsAndProfilesArePaid() {
        WidgetAgendaPrefsActivity screen = configure(WidgetAgendaPrefsActivity.class, 7);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.widget_prefs_number_of_lines_demo_mark).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.widget_prefs_profile_demo_mark).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.widget_prefs_calendar_text_size).getVisibility());

        ShadowContentResolver.registerProviderInternal(BillingHelper.STORE_AUTHORITY, new PurchaseActivityTest.PaidStore());
        FeatureChecker.check(screen);
        screen = configure(WidgetAgendaPrefsActivity.class, 7);
        assertEquals(View.GONE, screen.findViewById(R.id.widget_prefs_number_of_lines_demo_mark).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.widget_prefs_profile_demo_mark).getVisibility());
    }
}
