package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;

import host.Host;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.FeatureChecker;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.inappbilling.BillingHelper;
import ru.elvoro.organizer.trial.R;

/** The event card as the agenda, the pages, the widgets and an event URI open it: its menu, checklist and reply. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class EventInfoActivityTest {
    private static final long DAY = 24 * 3600_000L;
    private static final long HOUR = 3600_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private long calendarId;

    @Before
    public void setUp() {
        calendarId = Host.addCalendar(context, "Personal", 0xFF3F7FBF);
        EventHelper.reloadCalendars();
        OrganizerApplication.refreshPermissions();
    }

    /** The gates keep the purchases they read; later tests find them unpaid again. */
    @After
    public void forgetPurchases() {
        ShadowContentResolver.reset();
        FeatureChecker.check(null);
    }

    private static EventInfoActivity open(long id, long begin, long end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventInfoActivity.class)
                .putExtras(EventInfoActivity.buildExtras(id, begin, end, null));
        return Robolectric.buildActivity(EventInfoActivity.class, intent).setup().get();
    }

    private String column(long id, String column) {
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void delete(EventInfoActivity card, int choice) {
        shadowOf(card).clickMenuItem(R.id.info_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (choice < 0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(dialog).clickOnItem(choice);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card.isFinishing());
    }

    @Test
    public void deleteRemovesASingleEventOrThePartsOfASeriesTheScopeDialogNames() {
        long begin = (System.currentTimeMillis() / DAY + 2) * DAY + 9 * HOUR;
        long single = Host.addEvent(context, calendarId, "Dentist", begin, begin + HOUR, null);
        delete(open(single, begin, begin + HOUR), -1);
        assertNull(column(single, Events.TITLE));

        long series = Host.addEvent(context, calendarId, "Standup", begin, begin + HOUR, "FREQ=DAILY;COUNT=10");
        delete(open(series, begin + 2 * DAY, begin + 2 * DAY + HOUR), 1); // this and following
        assertTrue(column(series, Events.RRULE), column(series, Events.RRULE).contains("UNTIL="));
        assertEquals(2, instances(begin));
        delete(open(series, begin + DAY, begin + DAY + HOUR), 0); // this one
        assertEquals(1, instances(begin));
        delete(open(series, begin, begin + HOUR), 2); // all
        assertNull(column(series, Events.TITLE));
        assertEquals(0, instances(begin));
    }

    private int instances(long from) {
        try (Cursor c = Instances.query(context.getContentResolver(), new String[]{Instances.BEGIN}, from, from + 20 * DAY)) {
            return c.getCount();
        }
    }

    @Test
    public void moveToTomorrowShiftsTheEventByADay() {
        long begin = System.currentTimeMillis() + HOUR;
        long id = Host.addEvent(context, calendarId, "Call", begin, begin + HOUR, null);
        EventInfoActivity card = open(id, begin, begin + HOUR);
        assertEquals(View.GONE, card.responseContainer.getVisibility());
        shadowOf(card).clickMenuItem(R.id.info_tomorrow);
        assertEquals(String.valueOf(begin + DAY), column(id, Events.DTSTART));
    }

    @Test
    public void anEventUriOpensTheCardWhereTickingAChecklistItemSavesTheNote() {
        long begin = System.currentTimeMillis() + DAY;
        long id = Host.addEvent(context, calendarId, "Shopping", begin, begin + HOUR, null);
        ContentValues note = new ContentValues();
        note.put(Events.DESCRIPTION, "[ ]milk\n[ ]bread");
        context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, id), note, null, null);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                "vnd.android.cursor.item/event");
        assertEquals(EventInfoActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        EventInfoActivity card = Robolectric.buildActivity(EventInfoActivity.class, view).setup().get();
        SubtasksInfoView checklist = card.findViewById(R.id.event_view_description);
        ((StylableCheckBox) checklist.subtasksContainer.getChildAt(1).findViewById(R.id.subtask_view_item_checkbox_id)).performClick();
        card.onBackPressed();
        assertEquals("[ ]milk\n[x]bread", column(id, Events.DESCRIPTION));
    }

    @Test
    public void theReplyChosenOnTheCardOfAnEventWithGuestsIsSent() {
        long begin = System.currentTimeMillis() + DAY;
        long id = Host.addEvent(context, calendarId, "Review", begin, begin + HOUR, null);
        ContentValues guests = new ContentValues();
        guests.put(Events.HAS_ATTENDEE_DATA, 1);
        context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, id), guests, null, null);
        EventHelper.addRecipient(context, id, "Me", Host.ACCOUNT.name);
        EventHelper.addRecipient(context, id, "Ann", "ann@example.com");

        EventInfoActivity card = open(id, begin, begin + HOUR);
        assertEquals(View.VISIBLE, card.responseContainer.getVisibility());
        card.findViewById(R.id.response_yes).performClick();
        card.onBackPressed();
        try (Cursor c = context.getContentResolver().query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_STATUS},
                Attendees.ATTENDEE_EMAIL + "=?", new String[]{Host.ACCOUNT.name}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, c.getInt(0));
        }
    }

    @Test
    public void theGuestsOpenThePurchaseScreenOnlyOnceTheDemoIsOverUnpaid() {
        long begin = System.currentTimeMillis() + DAY;
        long id = Host.addEvent(context, calendarId, "Review", begin, begin + HOUR, null);
        assertFalse(open(id, begin, begin + HOUR).findViewById(R.id.event_view_attendees_group).hasOnClickListeners());

        Calendar installed = Calendar.getInstance();
        installed.add(Calendar.DAY_OF_MONTH, -FeatureChecker.DEMO_DAYS);
        PreferenceHelper.setInstallDate(installed);
        EventInfoActivity card = open(id, begin, begin + HOUR);
        card.findViewById(R.id.event_view_attendees_group).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        ShadowContentResolver.registerProviderInternal(BillingHelper.STORE_AUTHORITY, new PurchaseActivityTest.PaidStore());
        FeatureChecker.check(card);
        assertFalse(open(id, begin, begin + HOUR).findViewById(R.id.event_view_attendees_group).hasOnClickListeners());
    }

    @Test
    public void withoutPermissionsTheCardHandsOverToThePermissionScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        OrganizerApplication.refreshPermissions();
        EventInfoActivity card = open(1, 0, HOUR);
        assertTrue(card.isFinishing());
        assertEquals(PermissionApiActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }
}
