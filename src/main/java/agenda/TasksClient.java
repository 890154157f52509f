/*
 * Implements TasksApi over the Google Tasks client library, using a service built from an account
 * credential and a root URL from preferences. Single-item calls map directly onto service
 * requests. update falls back to insert when the server answers 404, and the deletes and the
 * rename's final update treat a 404 as done. The two listing methods follow page tokens until none
 * is returned and gather every page into one result.
 */
package agenda;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.elvoro.organizer.PreferenceHelper;

public class TasksClient implements TasksApi {
	public static final int HTTP_NOT_FOUND = 404;
	/**
	 * Sent as the page size only when listing tasks; task list listing leaves the page size to the
	 * server.
	 */
	public static final long MAX_RESULTS = 100;	// max # of results to fetch per page
	public final Tasks service;
	
	public TasksClient(GoogleAccountCredential credential) {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		service = new Tasks.Builder(transport, jsonFactory, credential)
				.setRootUrl(PreferenceHelper.getTasksRootUrl())
				.setApplicationName("Day by Day").build();
	}
		
	/**
	 * On a 404 the task is inserted into the list instead, and the inserted copy is returned;
	 * other HTTP errors propagate.
	 */
	@Override
	public final Task updateTask(Task task, String listId) throws IOException {
		try {
			return service.tasks().update(listId, task.getId(), task).execute();
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == HTTP_NOT_FOUND) {
				return insertTask(task, listId);
			} else {
				throw e;
			}
		}
	}
	
	@Override
	public void deleteTaskList(String listId) throws IOException {
		try {
			service.tasklists().delete(listId).execute();
		} catch (HttpResponseException e) {
			if (e.getStatusCode() != HTTP_NOT_FOUND) {
				throw e;
			}
		}
	}
	
	@Override
	public TaskList insertTaskList(String listTitle) throws IOException {
		TaskList insertTaskList = new TaskList();
		insertTaskList.setTitle(listTitle);
		return service.tasklists().insert(insertTaskList).execute();
	}
	
	/**
	 * Returns the task as created by the server.
	 */
	@Override
	public final Task insertTask(Task task, String listId) throws IOException {
		task.toPrettyString();
		return service.tasks().insert(listId, task).execute();
	}
	
	@Override
	public final void deleteTask(Task task, String listId) throws IOException {
		try {
			service.tasks().delete(listId, task.getId()).execute();
		} catch (HttpResponseException e) {
			if (e.getStatusCode() != HTTP_NOT_FOUND) {
				throw e;
			}
		}
	}
	
	/**
	 * Fetches the current list first and changes only its title, so the update sends the server's
	 * other fields back as they were. A 404 on the get is not caught; only one on the update is
	 * ignored.
	 */
	@Override
	public void renameTaskList(String listId, String name) throws IOException {
		TaskList update = service.tasklists().get(listId).execute();
		update.setTitle(name);
		try {
			service.tasklists().update(listId, update).execute();
		} catch (HttpResponseException e) {
			if (e.getStatusCode() != HTTP_NOT_FOUND) {
				throw e;
			}
		}
	}
	
	/**
	 * Each page's items are appended to one list, which is wrapped in a new TaskLists once no next
	 * page token comes back.
	 */
	@Override
	public final TaskLists getTaskLists() throws IOException {
		List<TaskList> all = new ArrayList<TaskList>();
		String nextPageToken = null;
		do {
			Tasks.Tasklists.List request = service.tasklists().list();
			if (nextPageToken != null) {
				request.setPageToken(nextPageToken);
			}
			TaskLists taskLists = request.execute();
			nextPageToken = taskLists.getNextPageToken();
			all.addAll(taskLists.getItems());
		} while (nextPageToken != null);
		TaskLists result = new TaskLists();
		result.setItems(all);
		return result;
	}
	
	/**
	 * Requests tasks updated after updatedMin plus one second, including deleted and hidden ones,
	 * so the lower bound sits past the stored timestamp. With offset 0 the time is UTC; for
	 * example, updatedMin 5000 asks for changes since 6000 ms. Pages with no items add nothing.
	 */
	@Override
	public final List<Task> listTasks(String listId, long updatedMin) throws IOException {
		List<Task> result = new ArrayList<Task>();
		String nextPageToken = null;
		do {
			DateTime date = new DateTime(updatedMin + 1000, 0);
			Tasks.TasksOperations.List request = service.tasks().list(listId).setUpdatedMin(date.toStringRfc3339());
			request = request.setShowDeleted(true).setShowHidden(true);
			request.setMaxResults(MAX_RESULTS);
			if (nextPageToken != null) {
				request.setPageToken(nextPageToken);
			}
			com.google.api.services.tasks.model.Tasks executed = request.execute();
			nextPageToken = executed.getNextPageToken();
			List<Task> tasks = executed.getItems();
			if (tasks != null) {
				result.addAll(tasks);
			}
		} while (nextPageToken != null);
		return result;
	}
}
