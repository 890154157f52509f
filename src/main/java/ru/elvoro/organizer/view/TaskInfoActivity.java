/*
 * Shows one task, loaded from the repository by the id in the launching intent, and lets the user
 * mark it completed, edit its note and reminders, delete it, postpone it or open it in the edit
 * screen. onCreate wires the task view listeners and loads the task, and onResume binds the
 * reminder list and views to it. A back press, or a tap no view handled on a tablet, writes the
 * reminders into the task, saves it and finishes. The listener fields and dialogs change the
 * shared task field in place, so nothing is stored until one of those exits or a menu action runs.
 */
package ru.elvoro.organizer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.LinkedHashMap;

import agenda.TaskItem;

import app.account.TaskRepository;
import app.ui.BaseToolbarActivity;

import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.trial.R;

public class TaskInfoActivity extends BaseToolbarActivity {
    public static final String ACTION_TASK_ID = "ru.elvoro.organizer.view.TaskInfoActivity.ACTION_TASK_ID";
    public static final String ACTION_TASK_IS_READONLY = "ru.elvoro.organizer.view.TaskInfoActivity.ACTION_TASK_IS_READONLY";
    public static final String PROFILE_ID = "ru.elvoro.organizer.view.TaskInfoActivity.PROFILE_ID";

    public TaskReminderListView reminderList;
    public TaskView taskView;
    public TaskItem task;
    public Integer profileId;
    public View colorLine;

    public TaskInfoActivity() {
        super(0);
    }

    /**
     * Builds the extras that loadTaskFromIntent and readTaskFromIntent read back; a null profile
     * id is left out, which the reader sees as -1 and turns back into null.
     */
    public static Bundle buildExtras(TaskItem task, Integer profileId) {
        Bundle extras = new Bundle();
        extras.putLong(ACTION_TASK_ID, task.getId());
        extras.putBoolean(ACTION_TASK_IS_READONLY, task.isReadOnlyOccurrence());
        if (profileId != null)
            extras.putInt(PROFILE_ID, profileId);
        return extras;
    }

    private void loadTaskFromIntent(final Intent intent) {
        // An absent profile id reads as -1 and is stored as null, so a profile id of -1 cannot be
        // told apart from none.
        profileId = intent.getIntExtra(PROFILE_ID, -1);
        if (profileId == -1)
            profileId = null;

        task = readTaskFromIntent();
        // A missing task ends the activity at once while task stays null, which is why
        // onCreateOptionsMenu checks isFinishing before touching it.
        if (task == null) {
            Toast.makeText(this, R.string.task_not_found, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void updateViews() {
        taskView.setEnabled(!task.isReadOnlyOccurrence());
        taskView.bindTask(task);
        reminderList.bind(task, task.isReadOnlyOccurrence(), this);
        colorLine.setBackgroundColor(task.getTaskList().getColor());
    }

    @Override
    public int getLayoutId() {
        return R.layout.task_info;
    }

    @Override
    public int getTitleResId() {
        return R.string.task_info_actionbar_title;
    }

    /**
     * With deleteMode 0 and a next occurrence, the due date moves to that occurrence and the task
     * is saved, so only the current occurrence disappears. Any other mode marks the whole task
     * deleted, including the default 1 used for non-recurring tasks and 2 from the recurring
     * dialog. Both paths finish the activity.
     */
    public final void applyChanges() {
        if (deleteMode == 0 && task.getNextOccurrence() != null) {
            //move a recurring task to its next occurrence instead of deleting it
            task.setDue(DateTimeUtils.toDateTime(task.getNextOccurrence().getTime()));
            TaskRepository.saveTask(this, task, false);
        } else {
            TaskRepository.markDeleted(this, task, false);
        }
        finish();
    }

    private static void saveAndFinish(TaskInfoActivity f) {
        f.applyChanges();
    }

    /**
     * Reads from getIntent() rather than from a passed intent, so onNewIntent must call setIntent
     * first; a missing id is looked up as -1.
     */
    public final TaskItem readTaskFromIntent() {
        final TaskItem task = TaskRepository.loadTaskById(this, getIntent().getLongExtra(ACTION_TASK_ID, -1));
        if (task != null)
            task.setReadOnlyOccurrence(getIntent().getBooleanExtra(ACTION_TASK_IS_READONLY, false));
        return task;
    }

    @Override
    public void onBackPressed() {
        // Back saves the reminders and the task before leaving, so this exit always commits the
        // edits made here.
        saveReminders();
        super.onBackPressed();
    }

    /**
     * Both listeners only change the in-memory task; saveReminders persists it when the screen is
     * left.
     */
    public final TaskView.CompletedChangeListener changeCompletedListener = new TaskView.CompletedChangeListener() {
        @Override
        public void onCompletedChanged(View view, boolean completed) {
            task.setCompleted(completed);
        }
    };
    public final TaskView.NoteChangeListener changeNoteListener = new TaskView.NoteChangeListener() {
        @Override
        public void onNoteChanged(View view, String note) {
            task.setExtraNotes(note);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskView = (TaskView) findViewById(R.id.taskinfo_taskview);
        taskView.setOnChangeCompleted(changeCompletedListener);
        taskView.setOnChangeNote(changeNoteListener);
        colorLine = findViewById(R.id.taskinfo_color_line);

        loadTaskFromIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If loading failed, task is null and the activity is finishing, so no menu is built.
        // Read-only occurrences get no menu at all, and the postpone item is hidden for tasks the
        // repository does not count as visible today.
        if (!isFinishing()) {
            if (!task.isReadOnlyOccurrence()) {
                getMenuInflater().inflate(R.menu.info_menu, menu);

                if (!TaskRepository.isVisibleToday(task)) {
                    MenuItem tomorrow = menu.findItem(R.id.info_tomorrow);
                    tomorrow.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before loading because readTaskFromIntent reads getIntent().
        setIntent(intent);
        loadTaskFromIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        final int id = item.getItemId();
        if (id == R.id.info_delete) {
            showDeleteDialog();
            return true;
        } else if (id == R.id.info_edit) {
            // Edit and copy both hand the task to the edit screen, differing only in the last
            // flag, and close this screen without saving the reminder changes made here.
            final Intent intent = TaskEditActivity.editIntent(this, task, profileId, false);
            startActivity(intent);
            finish();
        } else if (id == R.id.info_copy) {
            final Intent intent = TaskEditActivity.editIntent(this, task, profileId, true);
            startActivity(intent);
            finish();
        } else if (id == R.id.info_tomorrow) {
            // Reminders are copied into the task first, so the task passed to postponeToTomorrow
            // includes edits made on this screen.
            reminderList.saveReminders(task);
            TaskRepository.postponeToTomorrow(this, task, false);
            Toast.makeText(this, getText(R.string.moved_to_tomorrow), Toast.LENGTH_SHORT).show();
            finish();
        } else
            return false;
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        reminderList = (TaskReminderListView) findViewById(R.id.taskinfo_reminders);
        reminderList.bind(task, task.isReadOnlyOccurrence(), this);
        updateViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed; on tablets, a release
        // there saves and closes the screen.
        if (event.getAction() == MotionEvent.ACTION_UP && getResources().getBoolean(R.bool.isTablet)) {
            saveReminders();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void saveReminders() {
        reminderList.saveReminders(task);
        TaskRepository.saveTask(this, task, false);
        finish();
    }

    public final void showDeleteDialog() {
        // Non-recurring tasks get a plain confirmation that deletes with the default deleteMode,
        // and recurring ones get a choice list instead.
        if (task.getRecurrence() == null) {
            new AlertDialog.Builder(this).setTitle(R.string.delete_label).setMessage(task.getTitle())
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            saveAndFinish(TaskInfoActivity.this);
                        }
                    }).setNegativeButton(R.string.discard_label, null).create().show();
        } else {
            //check recurring task
            final LinkedHashMap<Integer, String> labels = new LinkedHashMap<Integer, String>();
            labels.put(0, OrganizerApplication.getContext().getString(R.string.menu_delete_this_event));
            labels.put(2, OrganizerApplication.appContext.getString(R.string.menu_delete_this_and_future_events));
            // The LinkedHashMap keeps insertion order, so this titles array and the keys array
            // built on click line up: tapping row 0 gives mode 0 and row 1 gives mode 2.
            final String[] titles = labels.values().toArray(new String[0]);
            new AlertDialog.Builder(this).setTitle(R.string.delete_label)
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Integer[] modes = labels.keySet().toArray(new Integer[0]);
                            deleteMode = modes[which];
                            applyChanges();
                        }
                    }).setNegativeButton(R.string.discard_label, null).create().show();
        }
    }

    // 0: only this occurrence, 2: this and future occurrences
    public Integer deleteMode = 1;
}
