/*
 * Shows and edits a task's reminders, each kept as an offset in milliseconds from the start of the
 * day. bind copies the task's reminder strings into the reminders list. Every change through the
 * add, pick and clear buttons edits that list and calls rebuild, which redraws all rows and hides
 * the add button in read-only mode or once five reminders exist. saveReminders writes the list
 * back to the task sorted by time of day. bind needs onFinishInflate to have run first, because
 * rebuild uses the views it looks up.
 */
package ru.elvoro.organizer.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import agenda.TaskItem;

import app.dialog.DialogFactory;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

public class TaskReminderListView extends LinearLayout {
    public final ArrayList<Reminder> reminders = new ArrayList<Reminder>();
    public final LayoutInflater inflater;
    public LinearLayout reminderContainer;
    public View addButton;
    public boolean readOnly;
    //for rebuild()
    public final DateFormat timeFormat;
    public FragmentActivity activity;

    public static class Reminder {
        public long millis;

        public Reminder(long millis) {
            this.millis = millis;
        }

        public Reminder(int hour, int minute) {
            this.millis = toMillis(hour, minute);
        }

        /**
         * For example, 7:30 gives 7 * 3600000 + 30 * 60000 = 27000000.
         */
        public static long toMillis(int hour, int minute) {
            return hour * 3600000L + minute * 60000L;
        }
    }

    public TaskReminderListView(Context context) {
        // A view built in code gets no inflation callback, so onFinishInflate is called by hand to
        // look up the child views.
        this(context, null);
        onFinishInflate();
    }

    public TaskReminderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // Inflates the child layout straight into this view, so findViewById in onFinishInflate
        // finds its parts.
        inflater.inflate(R.layout.task_reminder_list, this, true);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        reminderContainer = (LinearLayout) findViewById(R.id.task_reminder_list_reminders);
        //add reminder click listener
        this.addButton = findViewById(R.id.task_reminder_list_add);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked(v);
            }
        });
    }

    public void bind(final TaskItem task, final boolean readOnly, FragmentActivity activity) {
        this.readOnly = readOnly;
        this.activity = activity;
        reminders.clear();
        // A null task or one without reminders leaves the list empty, and each stored string must
        // parse as a long.
        if (task != null && task.hasReminders())
            for (String item : task.getReminderList())
                reminders.add(new Reminder(Long.parseLong(item)));
        rebuild();
    }

    public void saveReminders(final TaskItem task) {
        task.clearReminders();
        // Rows stay in the order they were added; sorting happens only here, so the task receives
        // them earliest first.
        Collections.sort(reminders, TaskReminderListView::compareReminders);
        for (Reminder reminder : reminders) {
            task.addReminder(reminder.millis);
        }
    }

    public static int compareReminders(Reminder r1, Reminder r2) {
        return Long.compare(r1.millis, r2.millis);
    }

    public final void rebuild() {
        reminderContainer.removeAllViews();
        for (Reminder reminder : reminders)
            addReminderView(reminder);
        addButton.setVisibility(readOnly || reminders.size() >= 5 ? GONE : VISIBLE);
    }

    public final void addReminderView(final Reminder reminder) {
        final View view = inflater.inflate(R.layout.task_reminder, reminderContainer, false);
        view.setTag(reminder);

        final StylableButton reminderButton = (StylableButton) view.findViewById(R.id.task_reminder_buttonPickReminder);
        // The offset is added to today's calendar time only so the device time format can render
        // it as a clock time.
        final Date time = new Date(DateTimeUtils.getTodayCalendar().getTimeInMillis() + reminder.millis);
        final String reminderTitle = timeFormat.format(time);
        reminderButton.setTag(reminder);
        reminderButton.setText(reminderTitle);
        if (readOnly)
            reminderButton.setOnClickListener(null);
        else
            reminderButton.setOnClickListener(pickListener);

        final View clearButton = view.findViewById(R.id.task_reminder_buttonClearReminder);
        // In read-only mode the clear button is invisible rather than gone, so rows keep the same
        // layout, and the time button gets no listener.
        clearButton.setVisibility(readOnly ? View.INVISIBLE : View.VISIBLE);
        clearButton.setTag(reminder);
        clearButton.setOnClickListener(clearListener);
        reminderContainer.addView(view);
    }

    public final OnClickListener pickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final Reminder reminder = (Reminder) view.getTag();
            final int hours = (int) (reminder.millis / 3600000L);
            // Splits the offset back into the picker's fields: 27000000 gives 7 hours and
            // (27000000 - 25200000) / 60000 = 30 minutes.
            final int minute = (int) ((reminder.millis - 3600000 * hours) / 60000L);
            DialogFactory.Companion.createTimePicker(TaskReminderListView.this.activity, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The picked time replaces the offset on the same reminder object, so the
                    // reminder keeps its place in the list.
                    reminder.millis = Reminder.toMillis(hourOfDay, minute);
                    rebuild();
                }
            }, hours, minute).show();
        }
    };

    public final OnClickListener clearListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            onRemoveClicked(view);
        }
    };

    public final void onRemoveClicked(View view) {
        final Reminder reminder = (Reminder) view.getTag();
        // Removes the exact object tagged on the row; Reminder does not override equals, so
        // another reminder with the same time stays.
        reminders.remove(reminder);
        rebuild();
    }

    public final void onAddClicked(View view) {
        final int minute = 0;
        // The picker opens on the next full hour, and at 23:xx this wraps to 0.
        final int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
        DialogFactory.Companion.createTimePicker(activity, timeSetListener, hour, minute).show();
    }

    public final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(final TimePicker view, final int hour, final int minute) {
            final Reminder alarm = new Reminder(hour, minute);
            // A time equal to an existing reminder is added as a separate row.
            reminders.add(alarm);
            rebuild();
        }
    };
}
