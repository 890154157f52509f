package agenda;

import android.content.SyncStats;

import app.account.TaskRepository2;
import app.core.ThemeColors;
import app.time.ErrorCallback;
import app.time.SyncCallback;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.elvoro.organizer.PreferenceHelper;

/**
 * Syncs tasks and task lists with the remote service.
 */
public class TaskSync {
	public static final String STATUS_NEEDS_ACTION = "needsAction";		// string value to indicate task is incomplete
	public static final String STATUS_COMPLETED = "completed";	// string value to indicate task is complete

	public final TaskRepository2 store;
	public TasksApi remote;
	public boolean changed = false;
	public final Random random = new Random();

	public TaskSync(TaskRepository2 store) {
		this.store = store;
	}
	
	public final boolean hasLocalList() {
		List<TaskListEntry> lists = store.getTaskLists();
		boolean result = false;
		for (TaskListEntry list : lists) {
			if (list.isLocalList() && !list.isDirty()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void renameRemoteList(TaskListEntry list, SyncStats syncStats) throws IOException {
		TaskList taskList = list.getTaskList();
		remote.renameTaskList(taskList.getId(), taskList.getTitle());
		list.setDirty(false);
		store.updateTaskList(list);
		syncStats.numUpdates++;
	}
	
	public void deleteLocalList(TaskListEntry list, SyncStats syncStats) throws IOException {
		// Delete from local database
		store.deleteTaskList(list.getLocalId());
		syncStats.numDeletes++;
		// If the list was actually on the server, delete it on the server too
		if (!list.isLocalList()) {
			remote.deleteTaskList(list.getTaskList().getId());
			syncStats.numDeletes++;
		}
	}
	
	public void deleteTask(TaskItem task, SyncStats syncStats) throws IOException {
		Task deleteTask = task.getTask();
		String listId = task.getTaskList().getTaskList().getId();
		// Only bother to notify server if it has self link, meaning it had been previously existing on the server
		if (task.hasSelfLink()) {
			remote.deleteTask(deleteTask, listId);
			syncStats.numDeletes++;
		}
		// Now we can safely delete from database
		store.deleteTask(task);
		syncStats.numDeletes++;
	}
	
	public void insertTask(TaskItem task, SyncStats syncStats) throws IOException {
		Task insertTask = task.getTask();
		String listId = task.getTaskList().getTaskList().getId();
		insertTask = remote.insertTask(insertTask, listId);
		syncStats.numInserts++;
		TaskItem existingTask = store.getTaskById(task.getId());
		if (existingTask != null) {
			existingTask.copyInto(insertTask);
		}
		// Update task item with details
		store.updateTaskFrom(task, insertTask);
		syncStats.numUpdates++;
	}
	
	public void createRemoteList(TaskListEntry list, SyncStats syncStats) throws IOException {
		TaskList taskList = list.getTaskList();
		// Insert the new task list and set its remote id
		TaskList newTaskList = remote.insertTaskList(taskList.getTitle());
		taskList.setId(newTaskList.getId());
		taskList.setSelfLink(newTaskList.getSelfLink());
		taskList.setKind(newTaskList.getKind());
		taskList.setEtag(newTaskList.getEtag());
		list.setDirty(false);
		store.updateTaskList(list);
	}
	
	public void updateTask(TaskItem task, SyncStats syncStats) throws IOException {
		String listId = task.getTaskList().getTaskList().getId();
		Task updateTask = task.getTask();
		updateTask = remote.updateTask(updateTask, listId);
		syncStats.numUpdates++;
		// Then update local database with task details retrieved from server
		TaskItem existingTask = store.getTaskById(task.getId());
		if (existingTask != null) {
			existingTask.copyInto(updateTask);
		}
		store.updateTaskFrom(task, updateTask);
		syncStats.numUpdates++;
	}
	
	public static class TaskEntry {
		public final Task task;
		public final String listId;
		public TaskEntry(String listId, Task task) {
			this.listId = listId;
			this.task = task;
		}
		public static Task getTask(TaskEntry entry) {
			return entry.task;
		}
		public static String getListId(TaskEntry entry) {
			return entry.listId;
		}
	}
	
	public final List<TaskEntry> fetchRemoteTasks() throws IOException {
		List<TaskEntry> result = new ArrayList<TaskEntry>();
		List<TaskListEntry> localLists = store.getTaskLists();
		for (TaskListEntry localList : localLists) {
			if (localList.isLocalList()) continue;
			long lastUpdate = PreferenceHelper.getLastRemoteUpdate(localList.getTaskList().getId());
			List<Task> taskList = remote.listTasks(localList.getTaskList().getId(), lastUpdate);
			for (Task t : taskList) {
				result.add(new TaskEntry(localList.getTaskList().getId(), t));
			}
		}
		return result;
	}
	
	public final void mergeRemoteTasks(List<TaskEntry> remoteTasks, SyncStats syncStats) throws IOException {
		List<TaskListEntry> localLists = store.getTaskLists();
		Map<String, Long> listIdMap = new HashMap<String, Long>();
		for (TaskListEntry list : localLists) {
			listIdMap.put(list.getTaskList().getId(), list.getLocalId());
		}
		for (TaskEntry taskEntry : remoteTasks) {
			final Task task = taskEntry.task;
			if (isTrue(task.getDeleted())) {
				// Delete locally if it has been marked as deleted
				store.deleteBySelfUri(task.getSelfLink());
				syncStats.numDeletes++;
			} else {
				TaskItem localTask = store.findTask(task);
				long listId = listIdMap.get(taskEntry.listId);
				if (localTask == null) {
					// Task didn't previously exist locally - create it
					store.saveTask(task, listId);
					syncStats.numInserts++;
				} else {
					// Task already exists locally - update it
					long remoteModified = task.getUpdated().getValue();
					long localModified = localTask.getTask().getUpdated().getValue();
					if (remoteModified > localModified) {
						store.updateTaskById(task, localTask.getId(), listId);
						syncStats.numUpdates++;
					}
				}
			}
		}
	}
	
	public final void pushLocalUpdates(SyncStats syncStats) throws IOException {
		// Find any tasks belonging to the local tasklist
		List<TaskItem> localTasks = store.getAllTasks();
		List<TaskListEntry> localLists = store.getTaskLists();
		// First list that is not the local one; local tasks are moved into it
		TaskListEntry targetList = null;
		for (TaskListEntry taskList : localLists) {
			if (!taskList.isLocalList()) {
				targetList = taskList;
				break;
			}
		}
		if (targetList == null) return;
		for (TaskItem localTask : localTasks) {
			if (localTask.getTaskList().isLocalList() && !localTask.getTaskList().isDirty()) {
				// It's a local task, so push it to google
				// First move it to the remote list
				localTask.setTaskList(targetList);
				store.updateTask(localTask);
				syncStats.numUpdates++;
				insertTask(localTask, syncStats);
			}
		}
		changed = true;
		// Delete any task lists belonging to the local tasklist
		for (TaskListEntry localList : localLists) {
			if (localList.isLocalList() && !localList.isDirty()) {
				deleteLocalList(localList, syncStats);
			}
		}
		// Rebuild the id store
		List<Long> newTaskListIds = new ArrayList<Long>();
		List<TaskListEntry> newLocalLists = store.getTaskLists();
		for (TaskListEntry list : newLocalLists) {
			newTaskListIds.add(list.getLocalId());
		}
		PreferenceHelper.saveTaskListIds(newTaskListIds);
	}
	
	public final void syncTaskLists(SyncStats syncStats) throws IOException {
		// Delete any pending tasklist deletions
		List<TaskListEntry> deleteTaskLists = store.getDeletedTaskLists();
		for (TaskListEntry toDelete : deleteTaskLists) {
			deleteLocalList(toDelete, syncStats);
			changed = true;
		}
		List<TaskList> listItems = remote.getTaskLists().getItems();
		int position = store.getTaskLists().size();
		for (TaskList taskList : listItems) {
			// Find matching tasklist in local database
			TaskListEntry localList = store.getTaskListByUri(taskList.getId());
			if (localList == null) {
				// Create one
				final int[] n = ThemeColors.eventColorPalette;
				int color = n[random.nextInt(n.length)];
				store.insertTaskList(new TaskListEntry(taskList, 0, color, position, false, false));
				syncStats.numInserts++;
				changed = true;
				position++;
			} else {
				// Check for title change
				if (!taskList.getTitle().equals(localList.getTaskList().getTitle())) {
					// Title actually changed
					if (localList.isDirty()) {
						// local list has changed - just update remotely
						renameRemoteList(localList, syncStats);
					} else {
						// Remote changed, so just update local to match
						localList.getTaskList().setTitle(taskList.getTitle());
						store.updateTaskList(localList);
						syncStats.numUpdates++;
						changed = true;
					}
				}
			}
		}
		// Push any local changes up to the server
		if (hasLocalList()) {
			pushLocalUpdates(syncStats);
		}
		
		// Purge any deleted tasklists
		List<TaskListEntry> deleteListSet = store.getTaskLists();
		for (TaskListEntry localList : deleteListSet) {
			if (localList.hasRemoteLink()) {
				// List came from the server; check that it still exists there
				boolean foundServer = false;
				String listUri = localList.getTaskList().getId();
				for (TaskList taskItem : listItems) {
					if (listUri.equals(taskItem.getId())) {
						foundServer = true;
						break;		// list still exists on server
					}
				}
				if (!foundServer) {
					store.deleteTaskList(localList.getLocalId());
					syncStats.numDeletes++;
					changed = true;
				}
			}
		}
		
		// Finally need to find any new task lists added locally and add them to the server
		List<TaskListEntry> missingListNames = store.getTaskLists();
		for (TaskListEntry entry : missingListNames) {
			if (entry.isDirty() && !entry.hasRemoteLink()) {
				createRemoteList(entry, syncStats);
				changed = true;
			}
		}
	}
	
	public final void syncTasks(SyncStats syncStats) throws IOException {
		// Now, push any updates up to the server
		List<TaskItem> taskList = store.getUpdatedTasks();
		for (TaskItem task : taskList) {
			if (task.isDeleted()) {
				deleteTask(task, syncStats);
			} else if (task.hasSelfLink()) {
				updateTask(task, syncStats);
			} else {
				insertTask(task, syncStats);
			}
		}
	}
	
	public final void updateListTimestamps(List<TaskEntry> taskList) {
		HashMap<String, Long> listUpdateTimes = new HashMap<String, Long>();
		for (TaskEntry entry : taskList) {
			String listId = entry.listId;
			if (!listUpdateTimes.containsKey(listId)) {
				listUpdateTimes.put(listId, PreferenceHelper.getLastRemoteUpdate(listId));
			}
			Task task = entry.task;
			long updated = task.getUpdated().getValue();
			if (listUpdateTimes.get(listId) < updated) {
				listUpdateTimes.remove(listId);
				listUpdateTimes.put(listId, updated);
			}
		}
		for (Map.Entry<String, Long> e : listUpdateTimes.entrySet()) {
			Long value = e.getValue();
			String key = e.getKey();
			long oldUpdated = PreferenceHelper.getLastRemoteUpdate(key);
			if (oldUpdated < value) {
				PreferenceHelper.setLastRemoteUpdate(key, value);
			}
		}
	}
	
	public static boolean isTrue(Boolean value) {
		return value != null && value;
	}
	
	public final void sync(SyncCallback callback, ErrorCallback errorCallback, TasksApi api, SyncStats syncStats) {
		remote = api;
		try {
			changed = false;
			syncTaskLists(syncStats);
			List<TaskEntry> newTaskItems = fetchRemoteTasks();
			mergeRemoteTasks(newTaskItems, syncStats);
			syncTasks(syncStats);
			callback.onSynced(changed);
			updateListTimestamps(newTaskItems);
		} catch (final Throwable e) {
			errorCallback.onError(e);
		}
	}
}
