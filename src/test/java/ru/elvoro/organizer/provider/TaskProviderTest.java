package ru.elvoro.organizer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import agenda.TaskItem;
import agenda.TaskListEntry;
import app.account.TaskRepository;
import ru.elvoro.organizer.PreferenceHelper;

/** The task store: lists and tasks written and read through TaskProvider, as TaskRepository does. */
@RunWith(RobolectricTestRunner.class)
public class TaskProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesListsAndTasksAndAsksForASyncOnlyOnTheOrdinaryPath() {
        PreferenceHelper.setAccount("user@example.com");
        Account account = new Account("user@example.com", "com.google");
        String authority = TaskProvider.getAuthority(context);

        long listId = TaskRepository.insertList(context, new TaskListEntry(new TaskList().setTitle("Home"), 0, 0, 0, false, false));
        Task task = new Task().setTitle("Buy milk");
        long taskId = TaskRepository.insertTask(context, task, listId, false);
        int requested = ShadowContentResolver.getStatus(account, authority).syncRequests;
        assertEquals(2, requested);

        List<TaskItem> tasks = TaskRepository.loadTasksByListId(context, listId);
        assertEquals(1, tasks.size());
        assertEquals("Buy milk", tasks.get(0).getTask().getTitle());

        TaskItem item = TaskRepository.loadTaskById(context, taskId);
        item.getTask().setTitle("Buy bread");
        TaskRepository.updateTask(context, item, true);
        assertEquals("Buy bread", TaskRepository.loadTaskById(context, taskId).getTask().getTitle());
        assertEquals("the sync adapter's own writes ask for no sync", requested,
                ShadowContentResolver.getStatus(account, authority).syncRequests);

        assertEquals(1, context.getContentResolver().delete(TaskProvider.getTasksUri(context), "_id=?",
                new String[]{String.valueOf(taskId)}));
        assertNull(TaskRepository.loadTaskById(context, taskId));
        assertTrue(context.getContentResolver().getType(TaskProvider.getTaskListsSyncUri(context)).endsWith("task_lists_for_sync_adapter"));
    }
}
