/*
 * Shows one calendar event and lets the user edit, copy, move to tomorrow or delete it. The event
 * is loaded from extras built by buildExtras, or else from the second path segment of the intent's
 * data URI. onCreate binds the views and calls handleIntent, which sets event and profileId.
 * onResume then binds the event to the event view and loads its reminders, so event must be set
 * before onResume. Leaving by back or by a tablet tap saves the event, its reminders and any
 * changed attendee response before finishing, and note edits are written straight into the shared
 * event object.
 */
package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import agenda.CalendarEvent;
import agenda.Recipient;

import app.ui.BaseToolbarActivity;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class EventInfoActivity extends BaseToolbarActivity {

    /**
     * Bundle keys written by buildExtras and read by readEvent and handleIntent; whether the id
     * key is present decides which loading path readEvent takes.
     */
    public static final String EXTRA_EVENT_ID = "ru.elvoro.organizer.view.EventInfoActivity.ACTION_EVENT_ID";
    public static final String EXTRA_EVENT_BEGIN_DATE = "ru.elvoro.organizer.view.EventInfoActivity.ACTION_EVENT_BEGIN_DATE";
    public static final String EXTRA_EVENT_END_DATE = "ru.elvoro.organizer.view.EventInfoActivity.ACTION_EVENT_END_DATE";
    public static final String EXTRA_PROFILE_ID = "ru.elvoro.organizer.view.EventInfoActivity.PROFILE_ID";
    /**
     * Profile id meaning all profiles; the edit and copy menu items turn it into -4 before handing
     * it to EventEditActivity.
     */
    public static final int PROFILE_ID_ALL = -3;
    public EventView eventView;
    public View colorLine;
    public CalendarEvent event;
    /**
     * Null when the intent carried no profile extra, because handleIntent maps the -1 default back
     * to null.
     */
    public Integer profileId;
    public ReminderListView reminderList;
    public ResponseContainer responseContainer;
    /**
     * Writes each note edit from the event view into the current event's description, which
     * saveAndFinish later persists through EventHelper.updateEvent.
     */
    public final EventView.NoteChangeListener noteListener = new EventView.NoteChangeListener() {
        @Override
        public void onNoteChanged(String note) {
            event.setDescription(note);
        }
    };

    public EventInfoActivity() {
        super(0);
    }

    /**
     * The profile id is stored only when non-null, so a missing profile reads back as the -1
     * default and handleIntent turns it into null; the begin and end dates go to loadEvent
     * together with the id.
     */
    public static Bundle buildExtras(long eventId, long beginDate, long endDate, Integer profileId) {
        final Bundle args = new Bundle();
        args.putLong(EventInfoActivity.EXTRA_EVENT_ID, eventId);
        args.putLong(EventInfoActivity.EXTRA_EVENT_BEGIN_DATE, beginDate);
        args.putLong(EventInfoActivity.EXTRA_EVENT_END_DATE, endDate);
        if (profileId != null) args.putInt(EXTRA_PROFILE_ID, profileId);
        return args;
    }

    public static Bundle buildExtras(CalendarEvent event, Integer profileId) {
        return buildExtras(event.id, event.begin, event.end, profileId);
    }

    /**
     * On a failed load the user gets a toast and the activity finishes; otherwise the response
     * controls and the color strip are set up from the event.
     */
    private void handleIntent(final Intent intent) {
        profileId = intent.getIntExtra(EXTRA_PROFILE_ID, -1);
        if (profileId == -1) profileId = null;
        event = readEvent(intent);
        if (event == null) {
            Toast.makeText(EventInfoActivity.this, getString(R.string.error_event_item_reading),
                    Toast.LENGTH_LONG).show();
            // onCreateOptionsMenu and onResume check isFinishing, so they never touch the null
            // event after this.
            finish();
        } else {
            if (event.hasAttendeeData) {
                // At least two attendees are needed, so an event with a single attendee shows no
                // response controls.
                if (EventHelper.getAttendees(this, event.id).size() > 1) {
                    responseContainer.setVisibility(View.VISIBLE);
                    responseContainer.setStatus(event);
                }
            }
            colorLine.setBackgroundColor(event.color);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.event_info;
    }

    @Override
    public int getTitleResId() {
        return R.string.event_info_title;
    }

    /**
     * For a recurring event, 0 deletes the whole series, 1 this and all later occurrences, and 2
     * only this occurrence; these keys match the labels built in showDeleteDialog. A non-recurring
     * event is deleted whole whatever the type. A failed partial deletion is swallowed and the
     * activity still finishes.
     */
    public final void deleteEvent(@Nullable Integer deleteTypeId) {
        if (event.hasRecurrence()) {
            if (deleteTypeId == 0) {
                EventHelper.deleteEvent(event);
            } else if (deleteTypeId == 1) {
                try {
                    EventHelper.deleteThisAndFutureEvents(event);
                } catch (Throwable throwable) {
                    // a failed deletion is ignored
                }
            } else if (deleteTypeId == 2) {
                try {
                    EventHelper.deleteThisEvent(event);
                } catch (Throwable throwable) {
                    // a failed deletion is ignored
                }
            }
        } else {
            EventHelper.deleteEvent(event);
        }
        finish();
    }

    /**
     * Extras win over the URI. For a data path such as /events/42 the segments are [events, 42],
     * giving id 42. A non-numeric second segment, or fewer than two segments, leaves -1 and
     * returns null.
     */
    public final CalendarEvent readEvent(final Intent intent) {
        if (intent == null) return null;
        final Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_EVENT_ID)) {
            // A missing begin or end extra reads as 0 from getLong.
            return EventHelper.loadEvent(bundle.getLong(EXTRA_EVENT_ID), bundle.getLong(EXTRA_EVENT_BEGIN_DATE), bundle.getLong(EXTRA_EVENT_END_DATE));
        }

        final Uri data = intent.getData();
        if (data == null) return null;
        final List<String> segments = data.getPathSegments();
        long eventId = -1;
        if (segments.size() >= 2) {
            try {
                eventId = Long.parseLong(segments.get(1));
            } catch (Exception e) {
                // not a number, the id stays -1
            }
        }
        return eventId == -1 ? null : EventHelper.getEventById(eventId);
    }

    /**
     * Binds the event to the view for the day containing its begin time.
     */
    public final void updateView() {
        Date dt = DateTimeUtils.startOfDay(new Date(event.begin));
        Date dtBegin = new Date(event.begin);
        Date dtEnd = new Date(event.end);
        dtBegin.toString();
        dtEnd.toString();
        // The listener is detached while binding so that filling in the note field does not fire
        // noteListener and write back into the description; it is reattached afterwards.
        eventView.setOnChangeNote(null);
        eventView.bindEvent(event, dt);
        eventView.setOnChangeNote(noteListener);
    }

    @Override
    public final void onBackPressed() {
        // Saves before the base class handles back; saveAndFinish itself also calls finish.
        saveAndFinish();
        super.onBackPressed();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a permission missing, the activity redirects and returns before any view is bound;
        // later callbacks bail out through isFinishing.
        if (OrganizerApplication.isAnyPermissionMissing()) {
            finish();
            startActivity(new Intent(this, PermissionApiActivity.class));
            return;
        }
        eventView = (EventView) findViewById(R.id.eventinfo_eventview);
        eventView.setOnChangeNote(noteListener);
        colorLine = findViewById(R.id.eventinfo_color_line);
        responseContainer = (ResponseContainer) findViewById(R.id.response_container);

        // Must run after the views are found, because handleIntent uses responseContainer and
        // colorLine.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (isFinishing() || OrganizerApplication.isAnyPermissionMissing()) return false;
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.info_menu, menu);
        // Each action is hidden when the event or its calendar does not allow it: moving to
        // tomorrow, editing, or deleting from a read-only calendar.
        if (!EventHelper.canMoveToTomorrow(event))
            menu.findItem(R.id.info_tomorrow).setVisible(false);
        if (!event.canEdit())
            menu.findItem(R.id.info_edit).setVisible(false);
        if (!event.isCalendarWritable())
            menu.findItem(R.id.info_delete).setVisible(false);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the event into this instance; the onResume that follows rebinds the view and
        // reminders.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Context context = this;

        // Items handled by the base class take priority over this activity's own items.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        final int id = item.getItemId();
        if (id == R.id.info_delete) {
            showDeleteDialog();
            return true;
        }
        if (id == R.id.info_edit) {
            // Only PROFILE_ID_ALL is translated; any other id, including null, passes through
            // unchanged. Edit and copy differ only in the last flag, false for edit and true for
            // copy.
            Integer id2 = profileId != null && profileId == EventInfoActivity.PROFILE_ID_ALL ? Integer.valueOf(-4) : profileId;
            startActivity(EventEditActivity.createIntent(context, event, id2, false));
            finish();
            return true;
        }
        if (id == R.id.info_copy) {
            Integer id2 = profileId != null && profileId == EventInfoActivity.PROFILE_ID_ALL ? Integer.valueOf(-4) : profileId;
            startActivity(EventEditActivity.createIntent(context, event, id2, true));
            finish();
            return true;
        }
        if (id == R.id.info_tomorrow) {
            // Pending reminder edits are saved before the move. This path does not call
            // EventHelper.updateEvent or send a response, unlike saveAndFinish.
            reminderList.saveReminders(event, false);
            EventHelper.moveToTomorrow(context, event);
            Toast.makeText(context, getText(R.string.moved_to_tomorrow),
                    Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isFinishing()) return;
        updateView();
        // The reminder list is looked up here, not in onCreate, so reminderList stays null until
        // the first onResume; saveAndFinish and the tomorrow action rely on it.
        reminderList = (ReminderListView) findViewById(R.id.eventinfo_reminders);
        reminderList.loadReminders(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On tablets, any touch release that reaches the activity and is not consumed by a child
        // view saves and closes the screen.
        if (event.getAction() == MotionEvent.ACTION_UP && getResources().getBoolean(R.bool.isTablet)) {
            saveAndFinish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Persists the event, including note edits made through noteListener, and then its reminders.
     * The attendee response is sent only when it changed and an attendee is available.
     */
    public final void saveAndFinish() {
        EventHelper.updateEvent(event);
        reminderList.saveReminders(event, false);
        if (responseContainer.isResponseChanged()) {
            Recipient attendee = responseContainer.getAttendee();
            if (attendee != null) {
                EventHelper.sendResponse(this, attendee);
            }
        }
        finish();
    }

    public final void showDeleteDialog() {
        // For a recurring rule, a list of choices is offered. The LinkedHashMap keeps insertion
        // order, so the tapped list index maps to its key. For a recurring instance, index 0 gives
        // 2, index 1 gives 1 and index 2 gives 0; otherwise index 0 gives 1 and index 1 gives 0.
        if (event.rrule != null) {
            final Map<Integer, String> labels = new LinkedHashMap<Integer, String>();
            if (EventHelper.isRecurringInstance(event))
                labels.put(2, getString(R.string.menu_delete_this_event));
            labels.put(1, getString(R.string.menu_delete_this_and_future_events));
            labels.put(0, getString(R.string.menu_delete_all_events));
            new AlertDialog.Builder(this).
                    setTitle(R.string.delete_label).
                    setItems(labels.values().toArray(new String[]{}), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Integer[] keys = labels.keySet().toArray(new Integer[]{});
                            deleteEvent(keys[which]);
                        }
                    }).
                    setNegativeButton(R.string.discard_label, null).
                    create().show();
        } else {
            // A non-recurring event gets a simple confirmation showing its title and passes a null
            // delete type.
            new AlertDialog.Builder(this).
                    setTitle(R.string.delete_label).
                    setMessage(event.title).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteEvent(null);
                        }
                    }).
                    setNegativeButton(R.string.discard_label, null).
                    create().show();
        }
    }
}
