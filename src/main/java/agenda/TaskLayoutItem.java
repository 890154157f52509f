/*
 * Builds an agenda layout entry from a task: it places the task on a span one column wide, carries
 * its title and list colour for drawing, and ranks it by completion and priority. Both
 * constructors go through initFromTask, which fills the base fields by calling init. clone and
 * copyFrom copy the task-specific fields on top of the base ones.
 */
package agenda;

import app.agenda.TaskLineItem;

/**
 * This layout item wraps a TaskLineItem.
 *
 */
public class TaskLayoutItem extends AgendaLayoutItem<TaskLineItem> {

    public long listId;

    public String listTitle;

    public byte priority;

    public boolean completed;

    public String bracketText = "";

    public int taskPosition;

    public int listPosition;

    public TaskLayoutItem(TaskLineItem taskLineItem, int columns, long startMillis, long endMillis,
                          String bracketText) {
        // Uses the task's due time as the start, so the task must have a due date;
        // getDue().getValue() is read without a check.
        super(taskLineItem, startMillis);
        if (item != null) {
            TaskItem taskItem = taskLineItem.getTask();
            if (taskItem != null) {
                initFromTask(taskItem.getDue().getValue(), columns, startMillis, taskItem, endMillis, bracketText);
            }
        }
    }

    /** Creates an item placed at the given start time. */
    public TaskLayoutItem(TaskLineItem item, long startMillis, int columns,
                          long startDate, long endDate, String bracketText) {
        super(item, startDate);
        if (this.item != null) {
            initFromTask(startMillis, columns, startDate, item.getTask(), endDate, bracketText);
        }
    }

    public final void initFromTask(long startMillis, int columns, long startDate, TaskItem taskItem, long endDate,
                              String bracketText) {
        if (taskItem == null) return;
        TaskListEntry taskList = taskItem.getTaskList();
        if (taskList == null) {
            return;
        }
        // Regardless of the position attributed to this part, there is a span covering 1 column
        double startTime = ratio(startDate, startMillis, endDate);
        init(columns, startTime, startTime + 1, startMillis, startMillis,
                taskItem.getTitle(), taskItem.getTaskList().getColor());

        // With the current HEIGHT values, sortRank is 400 for open tasks and 500 for completed
        // ones, minus the priority: an open high-priority task gets 399 and an open low-priority
        // task 401.
        this.priority = taskItem.getPriority();
        // order by completion, then by priority
        sortRank = ((completed = taskItem.isCompleted()) ? HEIGHT_FOUR : HEIGHT_THREE) - priority;

        itemId = taskItem.getId();
        listId = taskList.getLocalId();
        listTitle = taskList.getTaskList().getTitle();
        taskPosition = taskItem.getSkippedCount();
        listPosition = taskList.getPosition();
        this.bracketText = bracketText;
    }

    @Override
    public AgendaLayoutItem clone()
    {
        // A null item makes the constructor skip initFromTask, leaving a blank item for copyFrom
        // to fill.
        TaskLayoutItem i = new TaskLayoutItem(null, 0, 0, 0, "");
        i.copyFrom(this);
        return i;
    }

    @Override
    public void copyFrom(AgendaLayoutItem from)
    {
        super.copyFrom(from);

        // from must be a TaskLayoutItem.
        TaskLayoutItem from2 = (TaskLayoutItem) from;

        this.priority = from2.priority;
        this.completed = from2.completed;

        this.listId = from2.listId;
        this.listTitle = from2.listTitle;

        this.bracketText = from2.bracketText;

        this.taskPosition = from2.taskPosition;
        this.listPosition = from2.listPosition;
    }

}
