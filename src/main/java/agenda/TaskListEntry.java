/*
 * Wraps a remote task list model together with local state: a local row id, a color, a position,
 * and dirty and deleted flags. Equality and hash code use only localId, so entries wrapping
 * different lists but sharing a local id are equal, and toString shows the list's title.
 */
package agenda;

import com.google.api.services.tasks.model.TaskList;
import com.google.common.base.Strings;

public class TaskListEntry
{
	/**
	 * Id that isLocalList compares the wrapped list's id against.
	 */
	public static final String LOCAL_TASKLIST_ID = "local_tasklist";
	
	public final TaskList taskList;
	public final long localId;
	public int color;
	public int position;
	public boolean dirty;
	public boolean deleted;
	
	public TaskListEntry(TaskList entry, long localId, int color, int position, boolean dirty, boolean deleted) {
		this.taskList = entry;
		this.localId = localId;
		this.color = color;
		this.position = position;
		this.dirty = dirty;
		this.deleted = deleted;
	}

	public int getColor() {
		return color;
	}

	public final long getLocalId() {
		return localId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isDirty() {
		return dirty;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (o instanceof TaskListEntry) {
			TaskListEntry that = (TaskListEntry) o;
			return localId == that.localId;
		}
		return false;
	}

	public final TaskList getTaskList() {
		return taskList;
	}

	/**
	 * Requires the wrapped list to have a non-null id, since equals is called on it.
	 */
	public boolean isLocalList() {
		return taskList.getId().equals(LOCAL_TASKLIST_ID);
	}
	
	/**
	 * True only when the wrapped list's self link is neither null nor empty.
	 */
	public boolean hasRemoteLink() {
		return !Strings.isNullOrEmpty(getTaskList().getSelfLink());
	}

	@Override
	public final int hashCode() {
		return Long.valueOf(localId).hashCode();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public final String toString() {
		return taskList.getTitle();
	}
}
