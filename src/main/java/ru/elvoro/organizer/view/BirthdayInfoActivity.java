/*
 * Shows one contact event, such as a birthday, in a dialog-style screen. A caller packs the event
 * into a Bundle with buildExtras, and readExtras unpacks it in onCreate and again in onNewIntent,
 * closing the screen with a toast when a required value is absent. onResume then hands the stored
 * fields to the ContactView. If the caller asked for extra text, it also adds a formatted date
 * line, marked today or tomorrow when it matches. A missing permission redirects to
 * PermissionApiActivity before any of this happens.
 */
package ru.elvoro.organizer.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.time.TimeZones;

import java.util.Calendar;
import java.util.Date;

import agenda.EventSummary;

import ru.elvoro.organizer.BaseDialogActivity;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class BirthdayInfoActivity extends BaseDialogActivity {

    public ContactView contactView;
    public String contactId;
    public String displayName;
    public String eventType;
    public Date currentDay;
    public Date eventDate;
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_DISPLAY_NAME = "contact_display_name";
    public static final String EXTRA_EVENT_TYPE = "contact_event_type";
    public static final String EXTRA_DATE = "contact_date";
    public static final String EXTRA_CURRENT_DAY = "contact_current_day";
    public static final String EXTRA_HAS_EXTRA_TEXT = "contact_has_extra_text";
    public boolean hasExtraText;

    public BirthdayInfoActivity() {
        super(0);
    }

    /**
     * Pairs with readExtras: the event date is stored as epoch milliseconds, and currentDay is
     * expected in the same unit, since readExtras turns both back into Date objects.
     */
    public static Bundle buildExtras(EventSummary event, long currentDay, boolean hasExtraText) {
        Bundle extras = new Bundle();
        extras.putString(BirthdayInfoActivity.EXTRA_CONTACT_ID, event.getLookupKey());
        extras.putString(BirthdayInfoActivity.EXTRA_DISPLAY_NAME, event.displayName);
        extras.putString(BirthdayInfoActivity.EXTRA_EVENT_TYPE, event.typeLabel);
        extras.putLong(BirthdayInfoActivity.EXTRA_DATE, event.getDate().getTime());
        extras.putLong(BirthdayInfoActivity.EXTRA_CURRENT_DAY, currentDay);
        extras.putBoolean(BirthdayInfoActivity.EXTRA_HAS_EXTRA_TEXT, hasExtraText);
        return extras;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.birthday_info;
    }

    @Override
    public int getTitleResId() {
        return R.string.birthday_info_actionbar_title;
    }

    /**
     * Both longs default to Long.MIN_VALUE so that an absent extra can be told apart from a real
     * time. Contact id, display name and both times are required, while the event type may be null
     * and the extra-text flag defaults to false.
     */
    public final void readExtras(Intent intent) {
        contactId = intent.getStringExtra(EXTRA_CONTACT_ID);
        displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
        eventType = intent.getStringExtra(EXTRA_EVENT_TYPE);
        long dateLong = intent.getLongExtra(EXTRA_DATE, Long.MIN_VALUE);
        long currentDayLong = intent.getLongExtra(EXTRA_CURRENT_DAY, Long.MIN_VALUE);

        if (contactId == null || displayName == null || dateLong == Long.MIN_VALUE || currentDayLong == Long.MIN_VALUE) {
            Toast.makeText(this, getString(R.string.error_event_item_reading), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        currentDay = new Date(currentDayLong);
        eventDate = new Date(dateLong);
        hasExtraText = intent.getBooleanExtra(BirthdayInfoActivity.EXTRA_HAS_EXTRA_TEXT, false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any extras are read, so a screen started without permissions never
        // touches contact data; this dialog finishes while the permission screen opens.
        if (OrganizerApplication.isAnyPermissionMissing()) {
            finish();
            startActivity(new Intent(this, PermissionApiActivity.class));
            return;
        }
        enableFinishOnTouchOutside();
        // Looked up here because onResume fills this view from the fields that readExtras sets.
        contactView = (ContactView) findViewById(R.id.birthdayinfo_view);
        readExtras(getIntent());
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        readExtras(newIntent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        contactView.setWidgetViewActivity(this);
        String additionalText = null;
        if (hasExtraText) {
            Calendar now = ru.elvoro.organizer.DateTimeUtils.getTodayCalendar();
            Calendar tempCalendar = Calendar.getInstance(TimeZones.getDefaultZone());
            tempCalendar.setTime(currentDay);
            String additionalString = "";
            // Times are compared exactly, so today shows only when currentDay is the same instant
            // as getTodayCalendar, and tomorrow only when it is exactly 86,400,000 ms later. For
            // example, today at T and currentDay at T + 86400000 gives the tomorrow line.
            if (now.getTimeInMillis() == tempCalendar.getTimeInMillis()) {
                additionalString = "\n" + getString(R.string.date_today);
            } else if (now.getTimeInMillis() + 24 * 60 * 60 * 1000 == tempCalendar.getTimeInMillis()) {
                additionalString = "\n" + getString(R.string.date_tomorrow);
            }
            // The formatted date of currentDay comes first, with the today or tomorrow label, if
            // any, on a new line below it.
            additionalText = ru.elvoro.organizer.DateTimeUtils.formatLongDate(this, tempCalendar.getTime()) + additionalString;
        }

        contactView.setContactInfo(contactId, currentDay, eventType, displayName, eventDate, additionalText);
    }
}
