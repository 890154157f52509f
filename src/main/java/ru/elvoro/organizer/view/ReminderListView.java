/*
 * Shows the reminders of one event as rows, each with a minutes spinner, a type spinner and a
 * delete button, all backed by the in-memory reminders list. initNewEvent or loadReminders fills
 * that list through setReminders, and refreshList rebuilds every row from it. The spinner and
 * delete listeners read the row's ReminderData from view tags and edit the list directly. Deleted
 * entries wait in deletedReminders until saveReminders writes inserts, updates and deletes through
 * EventHelper. onFinishInflate must run before any list method, because it sets
 * remindersContainer.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import agenda.CalendarEvent;
import agenda.ReminderData;

import app.ui.KeyedTitle;

import ru.elvoro.organizer.EventHelper;
import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.model.Calendar;
import ru.elvoro.organizer.trial.R;

/**
 * Reminder list control.
 */
public final class ReminderListView extends LinearLayout {
    public final Context context;
    public final LayoutInflater inflater;

    /**
     * The reminders being edited, in row order. Each row's views carry the same object as their
     * tag, so spinner changes write straight into these entries.
     */
    public final ArrayList<ReminderData> reminders = new ArrayList<>();
    /**
     * List of deleted reminders. Those reminders are deleted from the
     * database when the reminders are saved.
     */
    public final ArrayList<ReminderData> deletedReminders = new ArrayList<>();

    /**
     * The view that holds the reminder rows. It stays null until onFinishInflate runs.
     */
    public ViewGroup remindersContainer;
    /**
     * The calendar used by getDefaultAlert and the add button. It is set by initNewEvent or
     * loadReminders.
     */
    public long calendarId;

    /**
     * Views inflated from XML get onFinishInflate from the inflater, but a view built in code does
     * not, so this constructor calls it. Without that call, remindersContainer and the add button
     * listener would stay unset.
     */
    public ReminderListView(final Context context) {
        this(context, null);
        onFinishInflate();
    }

    public ReminderListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's children become children of this view, so
        // findViewById on this view finds the container and the add button.
        this.inflater.inflate(R.layout.reminder_list, this, true);
    }

    /**
     * A reminder with negative minutes gets no row, yet it stays in the reminders list, counts
     * toward the add-button limit and is still saved.
     */
    public final void addReminderView(final ReminderData reminder) {
        if (reminder.minutes < 0) {
            return;
        }

        // attachToRoot is false so the row gets layout params from the container; the row is added
        // to the container explicitly at the end of the method.
        final View reminderView = inflater.inflate(R.layout.reminder, remindersContainer, false);
        if (reminderView != null) {
            reminderView.setTag(reminder);
            bindMinutesSpinner(reminder, reminderView);
            {
                final View deleteButton = reminderView.findViewById(R.id.reminder_delete);
                // The shared deleteListener finds the reminder to remove through this tag.
                deleteButton.setTag(reminder);
                deleteButton.setOnClickListener(deleteListener);
            }
            bindTypeSpinner(reminder, reminderView);
            remindersContainer.addView(reminderView);
        }
    }

    /**
     * Returns 1 if the calendar lists type 1, otherwise the first type it lists, and 1 when the
     * calendar is unknown or lists no types. For example, types [2, 3] give 2, and [3, 1] give 1.
     */
    private int getDefaultAlert() {
        final Calendar c = EventHelper.getCalendar(this.calendarId);
        if (c == null) {
            return 1;
        }
        Integer another = null;
        for (final Integer i : c.reminders) {
            if (i == 1) {
                return i;
            }
            if (another == null) {
                another = i;
            }
        }
        if (another != null) {
            return another;
        }
        return 1;
    }

    /**
     * Adds one reminder with the preference's default minutes and the default type. When the
     * preference is negative, the new event gets no reminder at all.
     */
    public void initNewEvent(final long calendarId) {
        this.calendarId = calendarId;
        final ArrayList<ReminderData> rd = new ArrayList<>();
        final int defaultReminder = PreferenceHelper.getDefaultReminder();
        if (defaultReminder >= 0) {
            final ReminderData r = new ReminderData(-1, -1, this.calendarId, defaultReminder, getDefaultAlert());
            rd.add(r);
        }
        setReminders(rd);
    }

    /**
     * Clearing deletedReminders here means entries removed before a reload are never deleted from
     * the database.
     */
    public final void setReminders(final List<ReminderData> list) {
        reminders.clear();
        reminders.addAll(list);
        deletedReminders.clear();
        refreshList();
    }

    /**
     * If EventHelper reports the event as absent, the list starts empty. An event id of 0 is
     * rejected.
     */
    public void loadReminders(final CalendarEvent event) {
        if (event.id == 0) {
            throw new IllegalStateException("wrong event");
        }
        this.calendarId = event.calendarId;
        final List<ReminderData> list;
        if (EventHelper.eventExists(event.id)) {
            list = EventHelper.getReminders(event.id);
        } else {
            list = new ArrayList<>();
        }
        setReminders(list);
    }

    /**
     * Shared by all minutes spinners. The selected KeyedTitle key becomes the minutes of the
     * reminder held in the spinner's tag.
     */
    public final AdapterView.OnItemSelectedListener minutesSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final KeyedTitle item = (KeyedTitle) ((ArrayAdapter) ((StylableSpinner) parent).getAdapter()).getItem(position);
            final int newMinutes = item.getKey();
            final ReminderData r = (ReminderData) parent.getTag();
            if (r.minutes != newMinutes) {
                r.minutes = newMinutes;
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };

    /**
     * Works like the minutes listener, but writes the selected key into the reminder's type.
     */
    public final AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final KeyedTitle item = (KeyedTitle) ((ArrayAdapter) ((StylableSpinner) parent).getAdapter()).getItem(position);
            final int newType = item.getKey();
            final ReminderData r = (ReminderData) parent.getTag();
            r.type = newType;
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };

    /**
     * reminder_values and reminder_labels are paired by index, so labels must be at least as long
     * as values, and every value must parse as an integer.
     */
    public final void bindMinutesSpinner(final ReminderData reminder, final View reminderView) {
        final ArrayList<KeyedTitle> items = new ArrayList<>();
        final String[] values = context.getResources().getStringArray(R.array.reminder_values);
        final String[] labels = context.getResources().getStringArray(R.array.reminder_labels);
        for (int i = 0; i < values.length; ++i) {
            items.add(new KeyedTitle(Integer.parseInt(values[i]), labels[i]));
        }
        final KeyedTitle preciselyItem = new KeyedTitle(reminder.minutes, String.format(Locale.getDefault(), "%1$d %2$s", reminder.minutes, context.getResources().getString(R.string.reminder_minutes)));

        // A preset counts as found only if KeyedTitle.equals treats it as equal to this new item.
        // Otherwise the custom "N minutes" item is inserted so the current value can still be
        // shown.
        int pos = items.indexOf(preciselyItem);
        if (pos == -1) {
            // The custom item starts before the first preset when it is smaller, otherwise at the
            // end. The loop then moves it between two neighbours whose keys strictly enclose it.
            // With presets 5, 10, 15 and 12 minutes, pos starts at 3, the loop finds 10 < 12 < 15
            // at i = 1, and the item goes in at position 2.
            pos = (!items.isEmpty() && reminder.minutes < items.get(0).getKey()) ? 0 : items.size();
            for (int i = 0; i < items.size() - 1; ++i) {
                if (items.get(i).getKey() < reminder.minutes && items.get(i + 1).getKey() > reminder.minutes) {
                    pos = i + 1;
                    break;
                }
            }
            items.add(pos, preciselyItem);
        }

        final StylableSpinner minutes = (StylableSpinner) reminderView.findViewById(R.id.reminder_minutes);
        final ArrayAdapter<KeyedTitle> adapter = new ArrayAdapter<KeyedTitle>(context, R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        minutes.setAdapter(adapter);
        // pos points at the matched preset or at the inserted item, so the spinner opens on the
        // reminder's current value.
        minutes.setSelection(pos);
        minutes.setOnItemSelectedListener(minutesSelectedListener);
        minutes.setTag(reminder);
    }

    /**
     * Offers the types the reminder's calendar allows, or type 1 alone when it allows none. Types
     * 1, 2 and 3 get notification, email and SMS labels; any other type is shown as its number.
     */
    public final void bindTypeSpinner(final ReminderData reminder, final View reminderView) {
        final Calendar calendar = EventHelper.getCalendar(reminder.calendarId);
        final ArrayList<Integer> types = new ArrayList<>();
        if (calendar != null) {
            types.addAll(calendar.reminders);
        }
        if (types.size() == 0) {
            types.add(1);
        }
        final ArrayList<KeyedTitle> list = new ArrayList<>();
        for (final int type : types) {
            final String title;
            switch (type) {
                case 1:
                    title = context.getString(R.string.reminder_type_notification);
                    break;
                case 2:
                    title = context.getString(R.string.reminder_type_email);
                    break;
                case 3:
                    title = context.getString(R.string.reminder_type_sms);
                    break;
                default:
                    title = String.valueOf(type);
            }
            list.add(new KeyedTitle(type, title));
        }

        final ArrayAdapter<KeyedTitle> adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        final StylableSpinner minutes = (StylableSpinner) reminderView.findViewById(R.id.reminder_type);
        minutes.setAdapter(adapter);
        // indexOf returns -1 when the reminder's type is not among the listed types.
        minutes.setSelection(types.indexOf(reminder.type));
        minutes.setOnItemSelectedListener(typeSelectedListener);
        minutes.setTag(reminder);
    }

    /**
     * Every row is recreated on each call. The add button is hidden once five or more reminders
     * are listed.
     */
    public final void refreshList() {
        remindersContainer.removeAllViews();
        for (final ReminderData reminder : reminders) {
            addReminderView(reminder);
        }

        if (reminders.size() < 5) {
            findViewById(R.id.reminder_list_add).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.reminder_list_add).setVisibility(View.GONE);
        }
    }

    /**
     * Each entry's eventId is set to event.id first. For a new event every entry is inserted and
     * the deletion queue is left untouched. Otherwise, queued entries with a stored id (not -1)
     * are deleted and the queue is cleared; then entries with id -1 are inserted and the rest are
     * updated.
     */
    public void saveReminders(final CalendarEvent event, boolean isNew) {
        if (event.id == 0) {
            throw new IllegalStateException("wrong event");
        }

        if (!isNew) {
            for (final ReminderData reminder : deletedReminders) {
                reminder.eventId = event.id;
                if (reminder.id != -1) {
                    EventHelper.deleteReminder(reminder);
                }
            }
            deletedReminders.clear();
        }

        for (final ReminderData reminder : reminders) {
            reminder.eventId = event.id;
            if (isNew) {
                EventHelper.insertReminder(reminder);
            } else {
                if (reminder.id != -1) {
                    EventHelper.updateReminder(reminder);
                } else {
                    EventHelper.insertReminder(reminder);
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        remindersContainer = (ViewGroup) findViewById(R.id.reminder_list_reminders);
        findViewById(R.id.reminder_list_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A negative preference, which in initNewEvent means no default reminder, falls
                // back to 10 minutes when the user taps add.
                int defaultMinutes = PreferenceHelper.getDefaultReminder();
                if (defaultMinutes < 0) {
                    defaultMinutes = 10;
                }
                final ReminderData data = new ReminderData(-1, -1, calendarId, defaultMinutes, getDefaultAlert());
                reminders.add(data);
                refreshList();
            }
        });

    }

    /**
     * Set in an instance initializer, which runs before the constructor body, so it exists before
     * any row is bound.
     */
    public View.OnClickListener deleteListener;

    {
        deleteListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ReminderData reminder = (ReminderData) v.getTag();
                reminders.remove(reminder);
                // The entry is queued so saveReminders can delete it from the database. Entries
                // that were never stored are skipped there because their id is -1.
                deletedReminders.add(reminder);
                refreshList();
            }
        };
    }

}
