/*
 * Declares the task-list and task operations the app uses, expressed in the Google Tasks API model
 * types. Every method declares IOException, so callers must handle failed calls.
 */
package agenda;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.List;

public interface TasksApi {
    TaskList insertTaskList(String title) throws IOException;

    List<Task> listTasks(String tasklistId, long since) throws IOException;

    void deleteTaskList(String tasklistId) throws IOException;

    void deleteTask(Task task, String tasklistId) throws IOException;

    Task updateTask(Task task, String tasklistId) throws IOException;

    Task insertTask(Task task, String tasklistId) throws IOException;

    void renameTaskList(String tasklistId, String title) throws IOException;

    TaskLists getTaskLists() throws IOException;
}
