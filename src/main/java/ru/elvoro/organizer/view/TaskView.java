/*
 * Binds a TaskItem to a row or detail view and can be called again to refresh it. The constructor
 * inflates the task_view layout and reads three boolean attributes. onFinishInflate then looks up
 * the child views and wires listeners, so bindTask depends on it having run. The extended flag
 * switches between a compact and a detailed presentation. Checkbox toggles and note edits are
 * reported through CompletedChangeListener and NoteChangeListener. Touches on the title are passed
 * to the ItemHolder stored as this view's tag.
 */
package ru.elvoro.organizer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.ex.chips.BaseRecipientAdapter;

import java.util.TimeZone;

import agenda.ChecklistText;
import agenda.RecurrenceRule;
import agenda.SortOrder;
import agenda.TaskItem;

import app.agenda.ItemHolder;

import app.ui.SwipeTouchListener;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public final class TaskView extends LinearLayout {
    public View contactsGroup;
    /**
     * When true, reminders are shown even in extended mode; in compact mode they are shown
     * whenever the task has them.
     */
    public boolean showAlarm;
    /**
     * Selects the detailed presentation: extended group shown, multi-line title and contacts, with
     * the overdue alert, skipped count, repeat icon and notes summary hidden.
     */
    public boolean extended = false;
    public StylableTextView dateView;
    public View dateGroup;
    public StylableTextView overdueText;
    public View overdueGroup;
    public StylableTextView titleView;
    public SubtasksInfoView notesView;
    public ContactsEditText contactsView;
    public StylableTextView taskListView;
    public StylableCheckBox checkBox;
    /**
     * When true, onFinishInflate hides the task list color strip.
     */
    public boolean hideColorLine;
    public View taskListColorLine;
    public StylableTextView alarmDescription;
    public View alarmIcon;
    public StylableImageView alertIcon;
    public StylableImageView highPriorityIcon;
    public StylableImageView lowPriorityIcon;
    public StylableImageView repeatIcon;
    public StylableImageView lockIcon;
    public StylableTextView rruleView;
    public StylableTextView descriptionView;
    public View rruleGroup;
    public StylableTextView overdueCountView;

    public NoteChangeListener noteListener;
    public CompletedChangeListener completedListener;

    public TaskView(Context context) {
        this(context, null);
    }

    public TaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and the attribute fields keep their defaults.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater i = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        i.inflate(R.layout.task_view, this, true);

        // Each attribute defaults to false when absent, and the TypedArray is recycled once read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TaskView);
        extended = a.getBoolean(R.styleable.TaskView_extended, false);
        hideColorLine = a.getBoolean(R.styleable.TaskView_hideColorLine, false);
        showAlarm = a.getBoolean(R.styleable.TaskView_showAlarm, false);
        a.recycle();
    }

    /**
     * Joins the localized skipped label and the task's skipped count with one space.
     */
    public static String formatSkipped(Context context, TaskItem item) {
        return String.format("%s %s", context.getString(R.string.taskView_skipped), item.getSkippedCount());
    }

    /**
     * Reminder times use the device's time format and are joined by the localized comma plus a
     * space.
     */
    public static String formatAlarmTime(Context context, TaskItem task) {
        java.text.DateFormat timeFormatter = DateFormat.getTimeFormat(context);
        return task.formatReminders(timeFormatter, context.getString(R.string.comma) + " ");
    }

    public void bindTask(TaskItem task) {
        // Reminders appear when present and the view is either compact or has showAlarm set.
        if (task.hasReminders() && (showAlarm || !extended)) {
            alarmDescription.setVisibility(VISIBLE);
            alarmIcon.setVisibility(VISIBLE);
            String time = formatAlarmTime(getContext(), task);

            alarmDescription.setText(time);
        } else {
            alarmDescription.setVisibility(GONE);
            alarmIcon.setVisibility(GONE);
        }

        // Заметки
        String notes = task.getExtraNotes();
        // A short summary of the notes appears only in compact mode and only for non-empty notes.
        if (extended || notes == null || notes.isEmpty()) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(ChecklistText.summarize(getContext(), notes));
        }

        // Задача просрочена: прошла дата выполнения, но она не завершена
        if (task.getDue() != null && !task.isCompleted() && task.getDue().getValue() - TimeZone.getDefault().getRawOffset() < DateTimeUtils.getTodayCalendar().getTimeInMillis()) {
            // This branch runs when the task has a due value and is not completed, and that value
            // minus the default time zone's raw offset (which excludes daylight saving) falls
            // before the start of today. In extended mode the alert icon and skipped count stay
            // hidden.
            int visibility = extended ? GONE : VISIBLE;

            alertIcon.setVisibility(visibility);
            overdueCountView.setVisibility(visibility);
            // Zero skips give an empty string rather than a count.
            String count = task.getSkippedCount() == 0 ? "" : formatSkipped(getContext(), task);
            overdueCountView.setText(count);

            dateGroup.setVisibility(GONE);
            overdueGroup.setVisibility(VISIBLE);
            // The overdue date uses the long date format, prefixed by the overdue label.
            String dateText = getContext().getString(R.string.taskView_overdue) + " " + DateFormat.getLongDateFormat(getContext()).format(DateTimeUtils.addTimeZoneOffset(DateTimeUtils.toDate(task.getDue())));
            overdueText.setText(dateText);
        } else {
            alertIcon.setVisibility(GONE);
            overdueCountView.setVisibility(GONE);

            if (task.getDue() == null) {
                dateGroup.setVisibility(GONE);
            } else {
                dateGroup.setVisibility(VISIBLE);
                // A due date that is not overdue uses the short date format.
                String dateText = DateFormat.getDateFormat(getContext()).format(DateTimeUtils.addTimeZoneOffset(DateTimeUtils.toDate(task.getDue())));
                dateView.setText(dateText);
            }
            overdueGroup.setVisibility(GONE);
        }

        // Список задач
        if (task.getTaskList() == null) {
            taskListView.setText("");
        } else {
            // The color strip is only updated when a task list exists; without one it keeps
            // whatever color it had.
            taskListView.setText(task.getTaskList().getTaskList().getTitle());
            taskListColorLine.setBackgroundColor(task.getTaskList().getColor());
        }

        // Выполнена ли задача
        try {
            // The checked state is set between removeListenerSilently and restoreListener, and the
            // finally block makes restoreListener run even if setChecked throws.
            checkBox.removeListenerSilently();
            checkBox.setChecked(task.isCompleted());
        } finally {
            checkBox.restoreListener();
        }
        // Strike-through is applied directly so the title matches the completion state.
        setCompleted(task.isCompleted());

        // Правило повторения
        String rrule = task.getRecurrence();
        // The rule is parsed and described only when present; a null or blank description hides
        // the rule group through setTextOrHide.
        String rdescription = rrule == null ? null : RecurrenceRule.describe(getContext(), RecurrenceRule.parse(getContext(), rrule, false));
        setTextOrHide(rruleView, rdescription, rruleGroup);
        // The repeat icon shows only in compact mode.
        if (!extended && rrule != null) {
            repeatIcon.setVisibility(VISIBLE);
        } else {
            repeatIcon.setVisibility(GONE);
        }

        // Read-only occurrences and disabled views lock the checkbox and subtasks and show the
        // lock icon.
        if (task.isReadOnlyOccurrence() || !isEnabled()) {
            checkBox.setEnabled(false);
            notesView.setSubtasksEnabled(false);
            lockIcon.setVisibility(VISIBLE);
        } else {
            notesView.setSubtasksEnabled(true);
            checkBox.setEnabled(true);
            lockIcon.setVisibility(GONE);
        }

        // The full notes go to the subtasks view in every mode.
        notesView.setText(notes);
        titleView.setText(task.getTitle());

        // Приоритет
        byte priority = task.getPriority();
        // The sign of the priority decides the icon: zero shows none, positive the high icon,
        // negative the low icon.
        if (priority == 0) {
            highPriorityIcon.setVisibility(GONE);
            lowPriorityIcon.setVisibility(GONE);
        } else if (priority > 0) {
            highPriorityIcon.setVisibility(VISIBLE);
            lowPriorityIcon.setVisibility(GONE);
        } else {
            highPriorityIcon.setVisibility(GONE);
            lowPriorityIcon.setVisibility(VISIBLE);
        }

        // The contacts group is only made visible and filled here; in any other case its
        // visibility is left unchanged.
        if (extended && task.hasContacts()) {
            contactsGroup.setVisibility(VISIBLE);
            contactsView.setContacts(SortOrder.toContactList(task.getContacts()));
            contactsView.bindAdapter(new BaseRecipientAdapter(2, getContext()) {
            }, null);
        }
    }

    /**
     * A null description, or one that is blank after trimming, hides the group; any other text
     * shows the group and sets the text.
     */
    public final void setTextOrHide(StylableTextView textView, String description, View group) {
        if (description == null || description.trim().equals("")) {
            group.setVisibility(GONE);
        } else {
            group.setVisibility(VISIBLE);
            textView.setText(description);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        dateView = (StylableTextView) findViewById(R.id.task_view_date);
        dateGroup = findViewById(R.id.task_view_date_group);
        overdueText = (StylableTextView) findViewById(R.id.task_view_outdate_text);
        overdueGroup = findViewById(R.id.task_view_outdate_text_group);
        titleView = (StylableTextView) findViewById(R.id.task_view_title);
        notesView = (SubtasksInfoView) findViewById(R.id.task_view_notes);
        contactsView = (ContactsEditText) findViewById(R.id.task_view_contacts);
        contactsGroup = findViewById(R.id.task_view_contacts_group);
        taskListView = (StylableTextView) findViewById(R.id.task_view_tasklist);
        checkBox = (StylableCheckBox) findViewById(R.id.task_view_checkBoxCompleted);
        taskListColorLine = findViewById(R.id.task_view_tasklist_color_line);
        alarmDescription = (StylableTextView) findViewById(R.id.task_view_alarm_description);
        alarmIcon = findViewById(R.id.task_view_alarm_icon);
        alertIcon = (StylableImageView) findViewById(R.id.task_view_alert_small_icon);
        highPriorityIcon = (StylableImageView) findViewById(R.id.task_view_priority_high_small_icon);
        lowPriorityIcon = (StylableImageView) findViewById(R.id.task_view_priority_low_small_icon);
        repeatIcon = (StylableImageView) findViewById(R.id.task_view_repeat_small_icon);
        lockIcon = (StylableImageView) findViewById(R.id.task_view_lock_small_icon);
        rruleView = (StylableTextView) findViewById(R.id.task_view_rrule);
        rruleGroup = findViewById(R.id.task_view_rrule_group);
        overdueCountView = (StylableTextView) findViewById(R.id.task_view_overdue_count);
        descriptionView = (StylableTextView) findViewById(R.id.task_view_short_description);

        // The value from getPatchLevel is used directly as the title's auto-link mask.
        int autoLinkMask = OrganizerApplication.getPatchLevel();
        titleView.setAutoLinkMask(autoLinkMask);
        titleView.setOnTouchListener(touchListener);

        if (extended) {
            titleView.setSingleLine(false);
        }

        View extendedGroup = findViewById(R.id.task_view_extended);
        // The extended group's visibility is set to follow extended, and is only changed when it
        // differs.
        if (extended && extendedGroup.getVisibility() != VISIBLE) {
            extendedGroup.setVisibility(VISIBLE);
        }
        if (!extended && extendedGroup.getVisibility() == VISIBLE) {
            extendedGroup.setVisibility(GONE);
        }

        // Note edits are forwarded with this TaskView as the source, and only when a listener is
        // set.
        notesView.setOnChangeNote(new SubtasksInfoView.OnChangeNoteListener() {
            @Override
            public void onChangeNote(String note) {
                if (noteListener != null) {
                    noteListener.onNoteChanged(TaskView.this, note);
                }
            }
        });

        checkBox.setOnCheckedChangeListener(checkedListener);

        if (hideColorLine) {
            taskListColorLine.setVisibility(GONE);
        }
    }

    public final SwipeTouchListener touchListener = new SwipeTouchListener(getContext()) {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            super.onTouch(v, event);
            // The touch first goes through the swipe handling, then to the helper of the
            // ItemHolder tag; without a tag it is not consumed.
            ItemHolder holder = (ItemHolder) TaskView.this.getTag();
            return holder != null && holder.getHelper().onTouch(TaskView.this, event);
        }
    };

    /**
     * Toggles only the strike-through bit of the title's paint flags and keeps the others.
     */
    public void setCompleted(boolean completed) {
        if (completed) {
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * When the user toggles the checkbox, the strike-through is updated first and then
     * completedListener is told.
     */
    public final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setCompleted(isChecked);
            if (completedListener != null) {
                completedListener.onCompletedChanged(TaskView.this, isChecked);
            }
        }
    };

    public void setOnChangeCompleted(CompletedChangeListener listener) {
        this.completedListener = listener;
    }

    public void setOnChangeNote(NoteChangeListener listener) {
        this.noteListener = listener;
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // The tag is mirrored to the notes view; this relies on notesView having been assigned in
        // onFinishInflate.
        notesView.setTag(tag);
    }

    /**
     * Receives this TaskView and the new note text.
     */
    public interface NoteChangeListener {
        void onNoteChanged(View view, String note);
    }

    /**
     * Receives this TaskView and the new checked state.
     */
    public interface CompletedChangeListener {
        void onCompletedChanged(View view, boolean completed);
    }

}
