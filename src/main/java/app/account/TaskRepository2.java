/*
 * Reads and writes tasks and task lists through the content resolver, much of it by delegating to
 * static helpers in TaskRepository. Queries made directly here use the plain tasks and lists URIs,
 * while deletes and updates made here go through the provider's sync URIs. findTask and
 * getUpdatedTasks load the active lists first and pass them along when turning rows into TaskItem
 * objects.
 */
package app.account;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.api.services.tasks.model.Task;

import java.util.List;

import agenda.TaskItem;
import agenda.TaskListEntry;

import app.provider.contract.TaskColumns;
import app.provider.contract.TaskListColumns;

import ru.elvoro.organizer.provider.TaskProvider;

public class TaskRepository2 {
    public final Context context;

    public TaskRepository2(Context context) {
        this.context = context;
    }

    public long saveTask(Task task, long localListId) {
        return TaskRepository.insertTask(context, task, localListId, true);
    }

    public long insertTaskList(TaskListEntry taskList) {
        ContentValues values = TaskRepository.listToValues(taskList);
        Uri uri = context.getContentResolver().insert(TaskProvider.getTaskListsSyncUri(context), values);
        // The provider returns the new row's URI and its last segment is parsed as the local id; a
        // null URI makes parseId throw.
        return ContentUris.parseId(uri);
    }

    public void deleteBySelfUri(String selfLink) {
        // Deletes every task whose selfuri equals the link, passed as a bound argument.
        context.getContentResolver().delete(
                TaskProvider.getTasksSyncUri(context),
                "selfuri=?",
                new String[]{selfLink});
    }

    public void deleteTask(TaskItem item) {
        context.getContentResolver().delete(TaskProvider.getTasksSyncUri(context), "_id=" + item.getId(), null);
    }

    public void deleteTaskList(long id) {
        // The list's tasks, matched by local_tasklist_id, are deleted before the list row, so none
        // are left pointing at a removed list.
        context.getContentResolver()
                .delete(
                        TaskProvider.getTasksSyncUri(context),
                        "local_tasklist_id=?",
                        new String[]{String.valueOf(id)});

        context.getContentResolver().delete(
                TaskProvider.getTaskListsSyncUri(context),
                "_id=?",
                new String[]{String.valueOf(id)});
    }

    @NonNull
    public List<TaskItem> getAllTasks() {
        return TaskRepository.loadAllTasks(context);
    }

    @Nullable
    public TaskItem getTaskById(long id) {
        return TaskRepository.loadTaskById(context, id);
    }

    @Nullable
    public TaskItem findTask(Task task) {
        List<TaskListEntry> lists = getTaskLists();
        // Matches the stored row by the server task's self link.
        return TaskRepository.queryTask(context, lists, "selfuri=?", new String[]{task.getSelfLink()});
    }

    @Nullable
    public TaskListEntry getTaskListById(long id) {
        try (Cursor cursor = context.getContentResolver()
                .query(TaskProvider.getTasklistsUri(context),
                        TaskListColumns.PROJECTION,
                        "_id=?",
                        new String[]{String.valueOf(id)},
                        null)) {
            // Only the first row is read; with no match or a null cursor the result is null, and
            // try-with-resources closes a non-null cursor either way.
            if (cursor != null && cursor.moveToFirst()) {
                return TaskRepository.readList(cursor);
            }
        }
        return null;
    }

    @Nullable
    public TaskListEntry getTaskListByUri(String remoteId) {
        return TaskRepository.findListByRemoteId(context, remoteId);
    }

    @NonNull
    public List<TaskItem> getAllTasksSorted() {
        return TaskRepository.queryTasks(
                context,
                TaskRepository.getNotDeletedFilter(),
                null,
                null
        );
    }

    @NonNull
    public List<TaskItem> getUpdatedTasks() {
        // Selects tasks whose was_updated equals "1"; the column is TEXT, so the flag is compared
        // as a string.
        Cursor c = context.getContentResolver()
                .query(TaskProvider.getTasksUri(context),
                        TaskColumns.PROJECTION,
                        "was_updated=?",
                        new String[] { "1" },
                        null);
        return TaskRepository.readTasks(c, getTaskLists());
    }
    @NonNull
    public List<TaskListEntry> getDeletedTaskLists() {
        return TaskRepository.loadDeletedLists(context);
    }

    @NonNull
    public List<TaskListEntry> getTaskLists() {
        return TaskRepository.loadActiveLists(context);
    }

    public void updateTaskById(Task task, long id, long taskListId) {
        ContentValues values = TaskRepository.taskToValues(task, taskListId);
        // The row is addressed by appending the local id to the sync tasks URI rather than by a
        // selection.
        Uri uri = ContentUris.withAppendedId(TaskProvider.getTasksSyncUri(context), id);
        context.getContentResolver().update(uri, values, null, null);
    }

    public void updateTaskFrom(TaskItem item, Task serverTask) {
        // Server data overwrites the stored row, while the row id and local list id come from the
        // existing item.
        ContentValues values = TaskRepository.taskToValues(serverTask, item.getTaskList().getLocalId());
        Uri uri = ContentUris.withAppendedId(TaskProvider.getTasksSyncUri(context), item.getId());
        context.getContentResolver().update(uri, values, null, null);
    }

    public boolean updateTask(TaskItem item) {
        return TaskRepository.saveTask(context, item, true);
    }

    public void updateTaskList(TaskListEntry item) {
        ContentValues values = TaskRepository.listToValues(item);

        // Writes every field listToValues produces to the list row addressed by the entry's local
        // id.
        Uri uri = ContentUris.withAppendedId(TaskProvider.getTaskListsSyncUri(context), item.getLocalId());
        context.getContentResolver().update(uri, values, null, null);
    }
}
