package ru.elvoro.organizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;
import host.Host;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.trial.R;

/** The task screens as Android starts them: the editor, the task card and the list editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AtStart.class)
public class TaskScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private long homeId;

    @Before
    public void setUp() {
        homeId = addList("Home", 0);
    }

    private long addList(String title, int position) {
        TaskList list = new TaskList().setTitle(title).setId(TaskListEntry.LOCAL_TASKLIST_ID);
        return TaskRepository.insertList(context, new TaskListEntry(list, 0, 0xff3366cc, position, false, false));
    }

    private TaskInfoActivity openInfo(long taskId) {
        TaskItem task = TaskRepository.loadTaskById(context, taskId);
        Intent intent = new Intent(context, TaskInfoActivity.class).putExtras(TaskInfoActivity.buildExtras(task, null));
        return Robolectric.buildActivity(TaskInfoActivity.class, intent).setup().get();
    }

    @Test
    public void dailyTaskWithReminderShowsInItsCardAndCompletingItRollsOn() {
        long due = DateTimeUtils.getTodayCalendar().getTimeInMillis() + 86400000L;
        TaskEditActivity edit = Robolectric.buildActivity(TaskEditActivity.class,
                TaskEditActivity.newIntent(context, due, null)).setup().get();
        ((EditText) edit.findViewById(R.id.taskEdit_title)).setText("Water plants");
        ((CompoundButton) edit.findViewById(R.id.event_edit_is_repeat)).setChecked(true);
        edit.findViewById(R.id.task_reminder_list_add).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(edit).clickMenuItem(R.id.commandline_save);
        long taskId = ContentUris.parseId(shadowOf(edit).getResultIntent().getData());

        TaskInfoActivity info = openInfo(taskId);
        assertEquals("Water plants", info.taskView.titleView.getText().toString());
        assertTrue(info.taskView.rruleView.getText().length() > 0);
        assertEquals(1, info.reminderList.reminderContainer.getChildCount());

        info.taskView.checkBox.performClick();
        info.onBackPressed();
        List<TaskItem> tasks = TaskRepository.loadTasksByListId(context, homeId);
        assertEquals(2, tasks.size());
        TaskItem done = tasks.get(0).getId() == taskId ? tasks.get(0) : tasks.get(1);
        TaskItem next = tasks.get(0).getId() == taskId ? tasks.get(1) : tasks.get(0);
        assertTrue(done.isCompleted());
        assertNull(done.getRecurrence());
        assertFalse(next.isCompleted());
        assertEquals("FREQ=DAILY", next.getRecurrence());
        assertEquals(done.getDue().getValue() + 86400000L, next.getDue().getValue());
        assertEquals(1, next.getReminderList().size());

        ActivityController<TaskInfoActivity> again = Robolectric.buildActivity(TaskInfoActivity.class,
                new Intent(context, TaskInfoActivity.class).putExtras(TaskInfoActivity.buildExtras(done, null))).setup();
        again.newIntent(new Intent(context, TaskInfoActivity.class).putExtras(TaskInfoActivity.buildExtras(next, null)))
                .pause().resume();
        assertFalse("a new intent shows its own task", again.get().taskView.checkBox.isChecked());

        shadowOf(again.get()).clickMenuItem(R.id.info_delete);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("deleting only this one moves on to the next day", next.getDue().getValue() + 86400000L,
                TaskRepository.loadTaskById(context, next.getId()).getDue().getValue());
    }

    @Test
    public void savingATaskWhoseStartDateCannotBeReadKeepsTheRestOfItsNotes() {
        long taskId = TaskRepository.insertTask(context, new Task().setTitle("Repot").setDue(DateTimeUtils.getTodayDateTime())
                .setNotes("Big pots\n<!=\nDTSTART:someday\nPRIORITY:1\n=!>\nAsk Ann"), homeId, false);
        TaskInfoActivity info = openInfo(taskId);
        shadowOf(info).clickMenuItem(R.id.info_edit);
        TaskEditActivity edit = Robolectric.buildActivity(TaskEditActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        shadowOf(edit).clickMenuItem(R.id.commandline_save);

        TaskItem saved = TaskRepository.loadTaskById(context, taskId);
        assertEquals(TaskItem.PRIORITY_HIGH, saved.getPriority());
        assertEquals("Big pots\nAsk Ann", saved.getExtraNotes());
    }

    @Test
    public void newTaskNeedsATitleOrNotesAndComesFromSharedTextOrAShortcut() {
        TaskEditActivity edit = Robolectric.buildActivity(TaskEditActivity.class,
                TaskEditActivity.newIntent(context, null, null)).setup().get();
        shadowOf(edit).clickMenuItem(R.id.commandline_save);
        assertTrue(edit.isFinishing());
        assertTrue(TaskRepository.loadTasksByListId(context, homeId).isEmpty());

        Intent send = new Intent(Intent.ACTION_SEND).setClass(context, TaskEditActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Milk, bread");
        edit = Robolectric.buildActivity(TaskEditActivity.class, send).setup().get();
        shadowOf(edit).clickMenuItem(R.id.commandline_save);
        assertEquals("Milk, bread", TaskRepository.loadTasksByListId(context, homeId).get(0).getExtraNotes());

        edit = Robolectric.buildActivity(TaskEditActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context, TaskEditActivity.class)).setup().get();
        Intent shortcut = shadowOf(edit).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(TaskEditActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void cardMenuCopiesMovesToTomorrowAndDeletesAndTheEditorMovesToAnotherList() {
        long workId = addList("Work", 1);
        long taskId = TaskRepository.insertTask(context,
                new Task().setTitle("Call Ann").setDue(DateTimeUtils.getTodayDateTime()), homeId, false);
        TaskInfoActivity info = openInfo(taskId);
        shadowOf(info).clickMenuItem(R.id.info_copy);
        TaskEditActivity copy = Robolectric.buildActivity(TaskEditActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        shadowOf(copy).clickMenuItem(R.id.commandline_save);
        assertEquals(2, TaskRepository.loadTasksByListId(context, homeId).size());

        TaskItem withContact = TaskRepository.loadTaskById(context, taskId);
        withContact.setContacts("Ann <ann@example.com>");
        TaskRepository.saveTask(context, withContact, false);
        info = openInfo(taskId);
        shadowOf(info).clickMenuItem(R.id.info_edit);
        TaskEditActivity edit = Robolectric.buildActivity(TaskEditActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((Spinner) edit.findViewById(R.id.taskEdit_spinnerTasklist)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(edit).clickMenuItem(R.id.commandline_save);
        assertEquals(1, TaskRepository.loadTasksByListId(context, homeId).size());
        List<TaskItem> moved = TaskRepository.loadTasksByListId(context, workId);
        assertEquals("Call Ann", moved.get(0).getTitle());
        assertTrue(moved.get(0).hasContacts());
        assertEquals("Ann <ann@example.com>", moved.get(0).getContacts());

        info = openInfo(moved.get(0).getId());
        shadowOf(info).clickMenuItem(R.id.info_tomorrow);
        assertEquals(DateTimeUtils.getTodayDateTime().getValue() + 86400000L,
                TaskRepository.loadTaskById(context, moved.get(0).getId()).getDue().getValue());

        info = openInfo(moved.get(0).getId());
        shadowOf(info).clickMenuItem(R.id.info_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TaskRepository.loadTasksByListId(context, workId).isEmpty());
    }

    @Test
    public void typingAContactsNameOffersItsAddressAndThePickedContactIsSaved() {
        Host.addContact(context, "Anna Smith", null, "anna@example.com");
        TaskEditActivity edit = Robolectric.buildActivity(TaskEditActivity.class,
                TaskEditActivity.newIntent(context, null, null)).setup().get();
        ((EditText) edit.findViewById(R.id.taskEdit_title)).setText("Call Anna");
        edit.contactsView.requestFocus();
        edit.contactsView.onCreateInputConnection(new EditorInfo()).commitText("Ann", 1);
        // The host's window reports itself GONE, so the filter's result does not open the list by itself.
        edit.contactsView.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        shadowOf(suggestions).performItemClick(0);
        shadowOf(edit).clickMenuItem(R.id.commandline_save);
        TaskItem saved = TaskRepository.loadTasksByListId(context, homeId).get(0);
        assertTrue(saved.hasContacts());
        assertEquals("Anna Smith <anna@example.com>", saved.getContacts());
    }

    @Test
    public void listsAddedRenamedAndReorderedKeepTheirOrder() {
        addList("Work", 1);
        TaskListsEditActivity lists = Robolectric.buildActivity(TaskListsEditActivity.class).setup().get();
        ((EditText) lists.findViewById(R.id.edit_task_lists_add).findViewById(R.id.task_list_title)).setText("Shop");
        TextView first = lists.listView.getChildAt(0).findViewById(R.id.task_list_title);
        first.setText("House");
        TextView second = lists.listView.getChildAt(1).findViewById(R.id.task_list_title);
        second.setText(" ");
        lists.dropListener.onItemMoved(2, 0);
        shadowOf(lists).clickMenuItem(R.id.commandline_save);

        List<String> titles = new ArrayList<>();
        for (TaskListEntry list : TaskRepository.loadActiveLists(context))
            titles.add(list.getTaskList().getTitle());
        assertEquals(List.of("Shop", "House", context.getString(R.string.taskedit_listtitle)), titles);
    }

    @Test
    public void listEditorRowsShowTheirDragHandleAndRemoveButton() {
        TaskListsEditActivity lists = Robolectric.buildActivity(TaskListsEditActivity.class).setup().get();
        View row = lists.listView.getChildAt(0);
        assertNotNull(((ImageView) row.findViewById(R.id.task_list_drag_drop)).getDrawable());
        assertNotNull(((ImageView) row.findViewById(R.id.task_list_remove)).getDrawable());
    }
}
