package ru.elvoro.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import host.Host;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.MainActivity;

/** The background jobs as Android runs them: alarms, broadcasts and the notifications they post. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void installHost() {
        Host.install(app);
        OrganizerApplication.refreshPermissions();
    }

    /** Fires the alarm that the app has set for the receiver, as the alarm service would. */
    private void fireAlarmOf(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    private static String monthAndDay(Calendar day) {
        return String.format("%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void aBirthdayTodayIsNotifiedAtMidnightAndOpensTheContactsCard() {
        Calendar today = Calendar.getInstance();
        Host.addContact(app, "Anna Berg", "1990-" + monthAndDay(today));

        fireAlarmOf(OnMidnightAlertReceiver.class);

        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Birthday today", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna Berg, " + (today.get(Calendar.YEAR) - 1990) + " (Birthday)",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        BirthdayInfoActivity card = Robolectric.buildActivity(BirthdayInfoActivity.class, open).setup().get();
        assertEquals("Anna Berg", ((TextView) card.findViewById(R.id.contact_view_title)).getText().toString());
    }

    @Test
    public void severalBirthdaysTomorrowOpenTheMainScreenOnThatDay() {
        Calendar tomorrow = DateTimeUtils.getTodayCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Host.addContact(app, "Anna Berg", "1990-" + monthAndDay(tomorrow));
        Host.addContact(app, "Boris Popov", "--" + monthAndDay(tomorrow));

        app.sendBroadcast(new Intent(app, OnBirthdayAlertReceiver.class));
        ShadowLooper.idleMainLooper();

        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("(2) Birthday tomorrow", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("widget_click", open.getAction());
        assertEquals(tomorrow.getTimeInMillis(), open.getLongExtra("day_field", 0));
    }
}
