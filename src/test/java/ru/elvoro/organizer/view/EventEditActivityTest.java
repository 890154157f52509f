package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import agenda.CalendarEvent;
import app.ui.KeyedTitle;
import host.Host;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

/** The event editor as the pages start it, saving into the device's calendar provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class EventEditActivityTest {
    private static final long DAY = 24 * 3600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private long calendarId;

    @Before
    public void setUp() {
        calendarId = Host.addCalendar(context, "Personal", 0xFF3F7FBF);
        EventHelper.reloadCalendars();
        OrganizerApplication.refreshPermissions();
    }

    private static EventEditActivity start(Intent intent) {
        return Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
    }

    private List<String[]> events() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events._ID, Events.TITLE, Events.RRULE, Events.DTSTART}, null, null, Events._ID)) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            }
        }
        return rows;
    }

    @Test
    public void newEventWithWeeklyRuleAndReminderLandsInTheProvider() {
        Date day = new Date(System.currentTimeMillis() + 3 * DAY);
        EventEditActivity activity = start(EventEditActivity.newIntent(context, null, day, null));
        activity.titleEdit.setText("Yoga");

        activity.repeatingView.repeatCheckBox.setChecked(true);
        activity.repeatingView.rruleEditView.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecurrenceRuleEditActivity.class.getName(), editor.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().putExtra("rrule", "FREQ=WEEKLY;BYDAY=MO"));

        activity.findViewById(R.id.reminder_list_add).performClick();
        StylableSpinner minutes = activity.remindersView.findViewById(R.id.reminder_minutes);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) minutes.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((KeyedTitle) adapter.getItem(i)).getKey() == 15) {
                minutes.getOnItemSelectedListener().onItemSelected(minutes, null, i, i);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.commandline_save);

        List<String[]> rows = events();
        assertEquals(1, rows.size());
        assertEquals("Yoga", rows.get(0)[1]);
        assertTrue(rows.get(0)[2], rows.get(0)[2].contains("FREQ=WEEKLY") && rows.get(0)[2].contains("MO"));
        try (Cursor c = context.getContentResolver().query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{rows.get(0)[0]}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(0));
        }

        CalendarEvent saved = EventHelper.getEventById(Long.parseLong(rows.get(0)[0]));
        EventInfoActivity card = Robolectric.buildActivity(EventInfoActivity.class, new Intent(context, EventInfoActivity.class)
                .putExtras(EventInfoActivity.buildExtras(saved, null))).setup().get();
        assertEquals("Yoga", ((TextView) card.findViewById(R.id.event_view_title)).getText().toString());
        assertEquals("Personal", ((TextView) card.findViewById(R.id.event_view_calendar_name)).getText().toString());
        assertEquals("Weekly (every Mon)", ((TextView) card.findViewById(R.id.event_view_rrule)).getText().toString());
        assertEquals(1, card.reminderList.reminders.size());
        assertEquals(15, card.reminderList.reminders.get(0).minutes);
    }

    @Test
    public void newEventWithoutTitleOrDescriptionIsNotSaved() {
        EventEditActivity activity = start(EventEditActivity.newIntent(context, null, null, null));
        shadowOf(activity).clickMenuItem(R.id.commandline_save);
        assertTrue(activity.isFinishing());
        assertEquals(0, events().size());
    }

    @Test
    public void editingThisAndFollowingSplitsTheSeries() {
        long begin = (System.currentTimeMillis() / DAY) * DAY + 10 * 3600_000L;
        long id = Host.addEvent(context, calendarId, "Standup", begin, begin + 1800_000L, "FREQ=DAILY;COUNT=10");
        CalendarEvent third = EventHelper.loadEvent(id, begin + 2 * DAY, begin + 2 * DAY + 1800_000L);
        assertNotNull(third);

        EventEditActivity activity = start(EventEditActivity.createIntent(context, third, null, false));
        ShadowAlertDialog scope = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.menu_delete_this_and_future_events), scope.getItems()[1].toString());
        scope.clickOnItem(1);
        activity.titleEdit.setText("Standup moved");
        shadowOf(activity).clickMenuItem(R.id.commandline_save);

        List<String[]> rows = events();
        assertEquals(2, rows.size());
        assertEquals("Standup", rows.get(0)[1]);
        assertTrue(rows.get(0)[2], rows.get(0)[2].contains("UNTIL="));
        assertEquals("Standup moved", rows.get(1)[1]);
        assertEquals(String.valueOf(begin + 2 * DAY), rows.get(1)[3]);
    }

    @Test
    public void removingEveryGuestTakesThemOffTheEvent() {
        long begin = (System.currentTimeMillis() / DAY) * DAY + DAY + 12 * 3600_000L;
        long id = Host.addEvent(context, calendarId, "Lunch", begin, begin + 3600_000L, null);
        ContentValues guest = new ContentValues();
        guest.put(Attendees.EVENT_ID, id);
        guest.put(Attendees.ATTENDEE_NAME, "Bob");
        guest.put(Attendees.ATTENDEE_EMAIL, "bob@example.com");
        guest.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
        context.getContentResolver().insert(Attendees.CONTENT_URI, guest);
        ContentValues hasGuests = new ContentValues();
        hasGuests.put(Events.HAS_ATTENDEE_DATA, 1);
        context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, id), hasGuests, null, null);
        CalendarEvent lunch = EventHelper.loadEvent(id, begin, begin + 3600_000L);

        EventEditActivity activity = start(EventEditActivity.createIntent(context, lunch, null, false));
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.recipientsView.getChosenRecipients().size());
        activity.recipientsView.removeAllRecipients(true);
        shadowOf(activity).clickMenuItem(R.id.commandline_save);

        try (Cursor c = context.getContentResolver().query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_EMAIL},
                Attendees.EVENT_ID + "=?", new String[]{String.valueOf(id)}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
