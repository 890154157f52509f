package ru.elvoro.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;
import host.Host;
import ru.elvoro.organizer.calendarreceivers.DataWatcherJobService;
import ru.elvoro.organizer.trial.R;
import ru.elvoro.organizer.view.BirthdayInfoActivity;
import ru.elvoro.organizer.view.MainActivity;
import ru.elvoro.organizer.view.TaskAlertActivity;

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

    /** The alarm that the app has set for the receiver. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** Fires the alarm as the alarm service would. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    private static String monthAndDay(Calendar day) {
        return String.format("%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** A task in a new list with a reminder at the time of day of the given moment. */
    private void addTaskWithReminder(String title, Calendar at) {
        long listId = TaskRepository.insertList(app, new TaskListEntry(new TaskList().setTitle("Home"), 0, 0, 0, false, false));
        TaskItem task = TaskRepository.loadTaskById(app, TaskRepository.insertTask(app, new Task().setTitle(title), listId, false));
        task.addReminderHourMinute(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        TaskRepository.saveTask(app, task, false);
    }

    private static Calendar inFiveMinutes() {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 5);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** Runs outside UTC, where a reminder kept as UTC wall-clock time would fire early by the zone offset. */
    @Test
    public void aTaskReminderInFiveMinutesArmsTheAlarmWhoseNotificationOpensTheTaskInTheAlerts() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            addTaskWithReminder("Call the dentist", inFiveMinutes());

            ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(OnTaskAlertReceiver.class);
            assertEquals(inFiveMinutes().getTimeInMillis(), alarm.getTriggerAtMs());
            fire(alarm);

            Notification notification = shadowOf(notifications).getNotification(14);
            assertEquals("Call the dentist", notification.extras.getString(Notification.EXTRA_TITLE));
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            TaskAlertActivity alerts = Robolectric.buildActivity(TaskAlertActivity.class, open).setup().get();
            ListView list = alerts.findViewById(R.id.task_alert_container);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Call the dentist", ((TaskItem) list.getAdapter().getItem(0)).getTitle());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aBirthdayTodayIsNotifiedAtMidnightAndOpensTheContactsCard() {
        Calendar today = Calendar.getInstance();
        Host.addContact(app, "Anna Berg", "1990-" + monthAndDay(today));

        fire(alarmOf(OnMidnightAlertReceiver.class));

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

    @Test
    public void aCalendarChangeRunsTheJobThatReloadsTheCalendarsAndTellsThePages() {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(DataWatcherJobService.JOB_ID);
        assertEquals(CalendarContract.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
        AtomicInteger reloads = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.incrementAndGet();
            }
        }, new IntentFilter(DataChangedDetector.ACTION_DATA_CHANGED));
        EventHelper.reloadCalendars();
        long calendarId = Host.addCalendar(app, "Work", 0xFF43A047);
        assertNull(EventHelper.getCalendar(calendarId));

        Robolectric.setupService(DataWatcherJobService.class).onStartJob(Shadow.newInstanceOf(JobParameters.class));
        ShadowLooper.idleMainLooper();

        assertNotNull(EventHelper.getCalendar(calendarId));
        assertTrue(reloads.get() > 0);
    }

    @Test
    public void theBootBroadcastArmsTheAlarmsAgain() {
        addTaskWithReminder("Water the plants", inFiveMinutes());
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            alarmManager.cancel(alarm.operation);
        OnBootReceiver.enable(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        Calendar midnight = DateTimeUtils.getTodayCalendar();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(midnight.getTimeInMillis(), alarmOf(OnMidnightAlertReceiver.class).getTriggerAtMs());
        assertEquals(inFiveMinutes().getTimeInMillis(), alarmOf(OnTaskAlertReceiver.class).getTriggerAtMs());
    }
}
