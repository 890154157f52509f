/*
 * The host's part of a Robolectric run (Robolectric plays the Android device): install() puts in
 * place what a phone has before the app starts - the calendar and contacts providers (stand-ins
 * CalendarProvider and ContactsProvider), a com.google account, the runtime permissions the app
 * checks and the right to set exact alarms. The add* helpers seed data through the providers' own
 * ContentProvider API. A test calls Host.install(context) in its @Before, or names Host.AtStart in
 * @Config(shadows = ...) to have the host installed before the Application's onCreate, as on a
 * device. The store's billing (stand-in BillingStore) and the app's signing certificate are there too.
 */
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Arrays;
import java.util.TimeZone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import ru.elvoro.organizer.inappbilling.BillingHelper;

public final class Host {
    /** The device's Google account; it owns the calendars that addCalendar makes. */
    public static final Account ACCOUNT = new Account("user@example.com", "com.google");

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.POST_NOTIFICATIONS,
    };

    private Host() {
    }

    /** Installs the providers (empty), the account, the permissions and exact alarms. */
    public static void install(Context context) {
        Application app = (Application) context.getApplicationContext();
        register(app, new CalendarProvider(), CalendarContract.AUTHORITY);
        register(app, new ContactsProvider(), ContactsContract.AUTHORITY);
        register(app, new BillingStore(), BillingHelper.STORE_AUTHORITY);
        // an installed app is signed; this one with the build's own certificate
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (installed.signatures == null)
            installed.signatures = new Signature[]{new Signature("organizer build certificate".getBytes())};
        AccountManager accounts = AccountManager.get(app);
        if (!Arrays.asList(accounts.getAccountsByType(ACCOUNT.type)).contains(ACCOUNT))
            shadowOf(accounts).addAccount(ACCOUNT);
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static void register(Context context, ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getClass().getName();
        info.packageName = context.getPackageName();
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    /** A visible, synced calendar of ACCOUNT, owned by it, in the default time zone. */
    public static long addCalendar(Context context, String name, int color) {
        ContentValues row = new ContentValues();
        row.put(Calendars.ACCOUNT_NAME, ACCOUNT.name);
        row.put(Calendars.ACCOUNT_TYPE, ACCOUNT.type);
        row.put(Calendars.OWNER_ACCOUNT, ACCOUNT.name);
        row.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        row.put(Calendars.CALENDAR_COLOR, color);
        row.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        return insert(context, Calendars.CONTENT_URI, row);
    }

    /** A timed event; with an RRULE it recurs, each instance lasting end - begin. */
    public static long addEvent(Context context, long calendarId, String title, long begin, long end, String rrule) {
        ContentValues row = new ContentValues();
        row.put(Events.CALENDAR_ID, calendarId);
        row.put(Events.TITLE, title);
        row.put(Events.DTSTART, begin);
        row.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        if (rrule == null) {
            row.put(Events.DTEND, end);
        } else {
            row.put(Events.RRULE, rrule);
            row.put(Events.DURATION, "P" + (end - begin) / 1000 + "S");
        }
        return insert(context, Events.CONTENT_URI, row);
    }

    /** A pop-up reminder the given minutes before the event; the event then has an alarm. */
    public static long addReminder(Context context, long eventId, int minutes) {
        ContentValues row = new ContentValues();
        row.put(Reminders.EVENT_ID, eventId);
        row.put(Reminders.MINUTES, minutes);
        row.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        long id = insert(context, Reminders.CONTENT_URI, row);
        ContentValues alarm = new ContentValues();
        alarm.put(Events.HAS_ALARM, 1);
        context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), alarm, null, null);
        return id;
    }

    /**
     * A contact of ACCOUNT with a display name and, unless null, a birthday as phones store it
     * ("1980-05-17", or "--05-17" without a year). Returns the contact's id.
     */
    public static long addContact(Context context, String name, String birthday) {
        return addContact(context, name, birthday, null);
    }

    /** The same with, unless null, an email address. */
    public static long addContact(Context context, String name, String birthday, String email) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, ACCOUNT.name);
        raw.put(RawContacts.ACCOUNT_TYPE, ACCOUNT.type);
        long rawId = insert(context, RawContacts.CONTENT_URI, raw);
        ContentValues nameRow = new ContentValues();
        nameRow.put(Data.RAW_CONTACT_ID, rawId);
        nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        insert(context, Data.CONTENT_URI, nameRow);
        if (birthday != null) {
            ContentValues event = new ContentValues();
            event.put(Data.RAW_CONTACT_ID, rawId);
            event.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            event.put(Event.START_DATE, birthday);
            event.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            insert(context, Data.CONTENT_URI, event);
        }
        if (email != null) {
            ContentValues address = new ContentValues();
            address.put(Data.RAW_CONTACT_ID, rawId);
            address.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            address.put(Email.ADDRESS, email);
            insert(context, Data.CONTENT_URI, address);
        }
        try (Cursor contact = context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                rawId), new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
            contact.moveToFirst();
            return contact.getLong(0);
        }
    }

    private static long insert(Context context, Uri uri, ContentValues row) {
        return ContentUris.parseId(context.getContentResolver().insert(uri, row));
    }

    /**
     * For @Config(shadows = Host.AtStart.class): installs the host just before Robolectric calls the
     * Application's onCreate, as a device has its providers, account and permissions before the app
     * starts.
     */
    @Implements(Instrumentation.class)
    public static class AtStart extends ShadowInstrumentation {
        @Implementation
        protected void callApplicationOnCreate(Application app) {
            beforeApplicationOnCreate(app);
            reflector(Original.class, realObject).callApplicationOnCreate(app);
        }

        protected void beforeApplicationOnCreate(Application app) {
            install(app);
        }

        @ForType(Instrumentation.class)
        interface Original {
            @Direct
            void callApplicationOnCreate(Application app);
        }
    }
}
