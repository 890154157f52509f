/*
 * Maps tasks and task lists between Google Tasks API model objects and rows served by TaskProvider
 * through the ContentResolver. It also builds the filtered and date-ranged task queries the app
 * reads. Writes go through taskToContentValues and taskListToContentValues, and reads come back
 * through cursorToTask and cursorToTaskList. A task row becomes a Task only when its
 * local_tasklist_id matches a list in the supplied collection. Each task query made by an instance
 * method starts with tasklistFilter, a SQL fragment over the selected list ids that
 * updateTasklistFilter rebuilds. Recurring tasks are expanded into in-memory occurrence copies
 * merged by due date into results, and reminder offsets are evaluated to find the next reminder
 * moment.
 */
package ru.elvoro.organizer.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.elvoro.organizer.Clock;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.PurchaseItems;
import ru.elvoro.organizer.TimeZoneUtils;
import ru.elvoro.organizer.model.TaskList;
import ru.elvoro.organizer.model.Task;
import ru.elvoro.organizer.provider.TaskColumns;
import ru.elvoro.organizer.provider.TaskListColumns;
import ru.elvoro.organizer.provider.TaskProvider;
import ru.elvoro.organizer.settings.AppSettings;

@SuppressWarnings({"ClassWithTooManyDependents"})
public class TaskAdapter {

    //region SingleObject

    private static final Object lock = new Object();
    // Holds the shared adapter; volatile so the double-checked read in getInstance sees a fully
    // built object once another thread has assigned it.
    private static volatile TaskAdapter instance;

    // SQL fragment limiting queries to selected lists, for example "(local_tasklist_id=3 or
    // local_tasklist_id=7)", or "(0=1)" to match nothing; the constructor replaces this empty
    // start value, and while it is blank appendAndClause adds no clause.
    private String tasklistFilter = "";

    // Uses the application-wide context, so instance methods need no caller-supplied one.
    private Context getContext() {
        return OrganizerApplication.getContext();
    }

    // Lazily builds the shared adapter from the PurchaseItems selection; the second null check
    // inside the lock stops two threads that both saw null from each building one.
    public static TaskAdapter getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TaskAdapter(PurchaseItems.getSelectedTaskListIds());
                }
            }
        }
        return instance;
    }

    // Builds the filter at once, which queries deleted task lists through the application context.
    private TaskAdapter(Long[] selectedTaskListIds) {
        updateTasklistFilter(selectedTaskListIds);
    }

    // Returns a separate adapter, not the shared one, with its own filter; later
    // updateTasklistFilter calls on one do not change the other.
    public static TaskAdapter create(Long[] selectedTaskListIds) {
        return new TaskAdapter(selectedTaskListIds);
    }

    // Orders tasks for reminder display: tasks with reminders first, ranked by getReminderSortKey
    // with the larger key first, then by local id with the higher id first; tasks without
    // reminders come last and compare equal to each other.
    private static class ReminderOrderComparator implements Comparator<Task> {

        private final long timeOfDayMillis;

        ReminderOrderComparator() {
            final Calendar now = Calendar.getInstance();
            // Time of day in milliseconds from the device calendar: at 14:30 this is 14*3,600,000
            // + 30*60,000 = 52,200,000. It is fixed when the comparator is made, so a long-lived
            // instance keeps that time.
            timeOfDayMillis = 3600000L * now.get(Calendar.HOUR_OF_DAY) + 60000L * now.get(Calendar.MINUTE);
        }

        @Override
        public int compare(final Task lhs, final Task rhs) {
            if (!lhs.hasReminders()) {
                return rhs.hasReminders() ? 1 : 0;
            }

            if (!rhs.hasReminders()) {
                return -1;
            }

            // Both tasks are known to have reminders here, so each key comes from at least one
            // offset.
            final long lhsReminderTimeOfDay = getReminderSortKey(lhs);
            final long rhsReminderTimeOfDay = getReminderSortKey(rhs);

            if (lhsReminderTimeOfDay != rhsReminderTimeOfDay) {
                return (lhsReminderTimeOfDay > rhsReminderTimeOfDay) ? -1 : 1;
            }

            final long lhsLocalId = lhs.getLocalId();
            final long rhsLocalId = rhs.getLocalId();

            if (lhsLocalId != rhsLocalId) {
                // Ties on the reminder key fall back to local id, so distinct rows never compare
                // equal.
                return (lhsLocalId > rhsLocalId) ? -1 : 1;
            }

            return 0;
        }

        /**
         * Each offset is parsed as milliseconds since midnight; offsets still ahead of the current
         * time of day are negated, and the largest value is kept. At 14:30, offsets 32,400,000
         * (09:00) and 64,800,000 (18:00) give 32,400,000 and -64,800,000, so the key is
         * 32,400,000. Reminders already passed today thus rank above upcoming ones, the latest
         * passed first, and upcoming ones follow soonest first.
         */
        private long getReminderSortKey(final Task task) {
            Long result = null;
            for (final String reminder : task.getReminderOffsets()) {
                long offsetOfDayBased = Long.parseLong(reminder);
                if (offsetOfDayBased > timeOfDayMillis) {
                    offsetOfDayBased *= -1;
                }
                if (result == null) {
                    result = offsetOfDayBased;
                } else {
                    result = Math.max(result, offsetOfDayBased);
                }
            }
            return result;
        }
    }

    // Pairs a generated occurrence with the date it stands for, so addRecurrencesFor can sort
    // occurrences before merging them into a result list.
    private static class DatedTask implements Comparable<DatedTask> {

        private final Date date;
        private final Task task;

        public DatedTask(final Date date, final Task task) {
            this.date = date;
            this.task = task;
        }

        public Date getDate() {
            return date;
        }

        public Task getTask() {
            return task;
        }

        /**
         * Orders by date, then by the API position string compared lexically, with a null position
         * before a non-null one. Occurrences built in addRecurrencesFor set no position, so two on
         * the same date compare equal.
         */
        @Override
        public int compareTo(final DatedTask another) {
            if (another == null) {
                return 0;
            }
            final int dateCompareResult = date.compareTo(another.date);
            if (dateCompareResult != 0) {
                return dateCompareResult;
            }
            final String thisPosition = ((com.google.api.services.tasks.model.Task) task.getApiTask()).getPosition();
            final String anotherPosition = ((com.google.api.services.tasks.model.Task) another.task.getApiTask()).getPosition();

            if (thisPosition == null && anotherPosition == null) {
                return 0;
            }

            if (thisPosition != null && anotherPosition != null) {
                return thisPosition.compareTo(anotherPosition);
            }

            return thisPosition == null ? -1 : 1;
        }
    }

    // Returns a fresh comparator each call, so its time of day is taken at that moment.
    public static Comparator<Task> getReminderComparator() {
        return new ReminderOrderComparator();
    }
    //endregion

    public static Account[] getGoogleAccounts(Context context) {
        // Returns the device accounts of the "com.google" type; the array is empty when none are
        // registered.
        AccountManager accMan = AccountManager.get(context);
        Account[] accounts = accMan.getAccountsByType("com.google");
        return accounts;
    }

    @SuppressWarnings({"WeakerAccess"})
    public static class NextNearestReminderNotFoundException extends Exception {
    }

    // Builds row values from the task's API object, keyed to the local id of the task's list.
    private static ContentValues taskToValues(Task task) {
        TaskList taskList = task.getTaskList();
        return taskToContentValues((com.google.api.services.tasks.model.Task) task.getApiTask(), taskList.getId());
    }

    // Picks the instances URI or the plain tasks URI; insert and update both go through this
    // choice.
    private static Uri getTasksUri(Context context, boolean isInstance) {
        return isInstance ? TaskProvider.getTaskInstancesUri(context) : TaskProvider.getTasksUri(context);
    }

    // Inserts one row and returns the new local id parsed from the URI the provider returns.
    public static long insertTask(Context context, com.google.api.services.tasks.model.Task task, long localTaskListId, boolean isInstance) {
        ContentValues tasksValues = taskToContentValues(task, localTaskListId);
        Uri uri = context.getContentResolver().insert(getTasksUri(context, isInstance), tasksValues);
        return ContentUris.parseId(uri);
    }

    public static long insertTaskFromTask(Context context, Task task, long localTaskListId, boolean isInstance) {
        return insertTask(context, (com.google.api.services.tasks.model.Task) task.getApiTask(), localTaskListId, isInstance);
    }

    private static void updateTask(Context context, Task task, boolean isInstance) {
        // Values are taken before markUpdated runs, so they hold the fields as they stood before
        // that call; the row is addressed by appending the local id to the chosen URI.
        ContentValues tasksValues = taskToValues(task);
        task.markUpdated();
        Uri taskUri = ContentUris.withAppendedId(getTasksUri(context, isInstance), task.getLocalId());

        context.getContentResolver().update(taskUri, tasksValues, null, null);
    }

    // For a recurring, active, repeatable task that has a completion date, inserts a copy as a new
    // row, resets that copy to open with its next due set from the completion moment, and clears
    // the original's completion date. The original is then saved in every case, and the method
    // returns true whatever happens.
    public static boolean saveTaskWithRecurrence(Context context, Task task, boolean isInstance) {
        if (task.isRecurring() && task.isActive() && task.isRepeatable()) {
            Date onCompleted = task.getCompletionDate();

            if (onCompleted != null) {
                // The copy is taken while the original still has its completion date, then read
                // back by its new id so it has a local id for updateTask.
                Task newTask = getTaskById(context, insertTaskFromTask(context, task.getApiTaskCopy(), task.getTaskList().getId(), isInstance));
                if (newTask != null) {
                    // The completion moment becomes the base passed to setNextDue for the new
                    // occurrence.
                    DateTime dueDate = Clock.fromMillis(onCompleted.getTime());
                    newTask.setCompleted(false);
                    newTask.setNextDue(dueDate);
                    updateTask(context, newTask, isInstance);

                    // Cleared only when the copy was read back; if the read returned null, the
                    // original keeps its completion date.
                    task.setCompletionDate(null);
                }
            }
        }

        updateTask(context, task, isInstance);
        return true;
    }

    // Always saves through the plain tasks URI, never the instances URI.
    public static void setCompletedAndSave(Context context, Task task, boolean completionState) {
        task.setCompleted(completionState);
        saveTaskWithRecurrence(context, task, false);
    }

    public static void postponeToTomorrow(Context context, Task task, boolean isInstance) {
        // The new due is the Clock.nowCalendar time plus 86,400,000 ms (24 hours), not the old due
        // plus a day.
        task.setDue(new DateTime(Clock.nowCalendar().getTimeInMillis() + 86400000L));
        saveTaskWithRecurrence(context, task, isInstance);
    }


    // DateTime fields are stored as epoch milliseconds via getValue, and a missing date stays null
    // rather than 0; cursorToTask reverses this mapping. No _id is written, so an insert gets a
    // provider-assigned id.
    public static ContentValues taskToContentValues(com.google.api.services.tasks.model.Task task, long localTaskListId) {
        ContentValues values = new ContentValues();
        values.put("remote_id", task.getId());
        values.put("selfuri", task.getSelfLink());
        values.put("status", task.getStatus());
        values.put("kind", task.getKind());
        values.put("updated", task.getUpdated() != null ? task.getUpdated().getValue() : null);
        values.put("parent", task.getParent());
        values.put("title", task.getTitle());
        values.put("deleted", task.getDeleted());
        values.put("completed", task.getCompleted() != null ? task.getCompleted().getValue() : null);
        values.put("due", task.getDue() != null ? task.getDue().getValue() : null);
        values.put("etag", task.getEtag());
        values.put("notes", task.getNotes());
        values.put("position", task.getPosition());
        values.put("hidden", task.getHidden());
        values.put("local_tasklist_id", localTaskListId);
        return values;
    }


    //region tasklist

    public static long insertTaskList(Context context, TaskList taskList) {
        // Returns the new local list id parsed from the inserted row's URI.
        ContentValues tasklistValues = taskListToContentValues(taskList);
        Uri taskListUri = context.getContentResolver().insert(TaskProvider.getTaskListsUri(context), tasklistValues);
        return ContentUris.parseId(taskListUri);
    }


    public static void updateTaskList(Context context, TaskList taskList) {
        ContentValues tasklistValues = taskListToContentValues(taskList);
        // Addressed by the list's local id, so the list must already have a row.
        Uri taskListUri = ContentUris.withAppendedId(TaskProvider.getTaskListsUri(context), taskList.getId());
        context.getContentResolver().update(taskListUri, tasklistValues, null, null);
    }

    public static List<TaskList> getTaskLists(Context context) {
        // Only lists whose is_deleted is 0, ordered by position; the cursor is closed even if
        // conversion throws.
        Cursor cursor = context.getContentResolver().query(TaskProvider.getTaskListsUri(context), TaskListColumns.PROJECTION, "is_deleted=0", null, "position");
        try {
            return cursorToTaskLists(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    private static List<TaskList> cursorToTaskLists(Cursor cursor) {
        List<TaskList> taskLists = new ArrayList<TaskList>();

        // A null or empty cursor yields an empty list rather than null.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TaskList taskList = cursorToTaskList(cursor);
                taskLists.add(taskList);
                cursor.moveToNext();
            }
        }
        return taskLists;
    }

    public static ContentValues taskListToContentValues(TaskList taskList) {
        ContentValues values = new ContentValues();
        com.google.api.services.tasks.model.TaskList apiTaskList = taskList.getApiTaskList();
        values.put("remote_id", apiTaskList.getId());
        values.put("selfuri", apiTaskList.getSelfLink());
        values.put("kind", apiTaskList.getKind());
        values.put("title", apiTaskList.getTitle());
        values.put("etag", apiTaskList.getEtag());
        values.put("color", taskList.getColor());
        values.put("need_upload", taskList.isNeedUpload() ? 1 : 0);
        values.put("is_deleted", taskList.isDeleted() ? 1 : 0);
        values.put("position", taskList.getPosition());
        return values;
    }

    // Reads the row the cursor points to without moving it; need_upload and is_deleted are stored
    // as integers, any non-zero value meaning true.
    public static TaskList cursorToTaskList(Cursor cursor) {
        int colorColumn = cursor.getColumnIndex("color");
        int needUploadColumn = cursor.getColumnIndex("need_upload");
        int isDeletedColumn = cursor.getColumnIndex("is_deleted");
        int localIndex = cursor.getInt(cursor.getColumnIndex("_id"));
        String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
        String selfUri = cursor.getString(cursor.getColumnIndex("selfuri"));
        String kind = cursor.getString(cursor.getColumnIndex("kind"));
        String titile = cursor.getString(cursor.getColumnIndex("title"));
        String etag = cursor.getString(cursor.getColumnIndex("etag"));
        int color = cursor.getInt(colorColumn);
        boolean needUpload = cursor.getInt(needUploadColumn) != 0;
        boolean isDeleted = cursor.getInt(isDeletedColumn) != 0;
        int position = cursor.getInt((cursor.getColumnIndex("position")));

        com.google.api.services.tasks.model.TaskList apiTaskList = new com.google.api.services.tasks.model.TaskList();
        apiTaskList.setId(remoteId);
        apiTaskList.setSelfLink(selfUri);
        apiTaskList.setKind(kind);
        apiTaskList.setTitle(titile);
        apiTaskList.setEtag(etag);

        TaskList taskList = new TaskList(apiTaskList, localIndex, color, position, needUpload, isDeleted);
        return taskList;
    }

    public static TaskList getTaskListByRemoteId(Context context, String remoteId) {
        String where = "remote_id=?";
        // Returns the first match or null when no list has this remote id; deleted lists are not
        // excluded here.
        Cursor cursor = context.getContentResolver().query(TaskProvider.getTaskListsUri(context), TaskListColumns.PROJECTION, where, new String[]{String.valueOf(remoteId)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursorToTaskList(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Task rows of the list are removed before the list row, so no task is left pointing at a
    // missing list id; the list's remote id is then dropped from PurchaseItems.
    private static void deleteTaskList(Context context, TaskList taskList) {
        long localTaskListId = taskList.getId();
        context.getContentResolver().delete(TaskProvider.getTasksUri(context), "local_tasklist_id=?", new String[]{String.valueOf(localTaskListId)});
        context.getContentResolver().delete(TaskProvider.getTaskListsUri(context), "_id=?", new String[]{String.valueOf(localTaskListId)});

        String remoteId = taskList.getApiTaskList().getId();

        PurchaseItems.removeRemoteId(remoteId);
    }

    // Checks deleted and live lists alike and removes each one that reports it is not in use,
    // together with its tasks.
    public static void purgeDeleted(Context context) {
        ArrayList<TaskList> taskLists = new ArrayList<>();

        taskLists.addAll(getDeletedTaskLists(context));
        taskLists.addAll(getTaskLists(context));

        for (TaskList taskList : taskLists) {
            if (!taskList.isInUse()) {
                deleteTaskList(context, taskList);
            }
        }
    }


    //endregion

    //region tasks

    public static List<Task> getAllTasks(Context context) {
        // No selection or sort, yet tasks in deleted lists are still dropped, because queryTasks
        // matches rows only against the live lists from getTaskLists.
        return queryTasks(context, null, null, null);
    }

    public List<Task> getActiveTasks() {
        // With lists 3 and 7 selected the selection reads "(local_tasklist_id=3 or
        // local_tasklist_id=7) and deleted is not '1' and completed is null and due is null ".
        String where = appendAndClause(tasklistFilter) + getNotDeletedSelection() + " and " + "completed is null and due is null ";
        return queryTasks(getContext(), where, null, "completed, position, updated desc");
    }

    public List<Task> getTasksWithoutDueDate() {
        // Unlike getActiveTasks, completed tasks are kept; only the due date must be absent.
        String where = appendAndClause(tasklistFilter) + getNotDeletedSelection() + " and " + "due is null ";
        return queryTasks(getContext(), where, null, "completed, position, updated desc");
    }


    // Both bounds are inclusive and compared as epoch milliseconds; tasks with no due date never
    // match.
    public List<Task> queryTasksDueBetween(Date from, Date till) {
        String where = appendAndClause(tasklistFilter) +
                getNotDeletedSelection() + " and " +
                "due >= " + from.getTime() + " and " + "due <= " + till.getTime();

        return queryTasks(getContext(), where, null, "due, completed, position, updated desc");
    }


    public List<Task> getOpenTasksDueBetween(Date from, Date till) {
        String where = appendAndClause(tasklistFilter) + getNotDeletedSelection() + " and " +
                "completed is null and " +
                "due >= " + from.getTime() + " and " + "due <= " + till.getTime();

        return queryTasks(getContext(), where, null, "due, completed, position, updated desc");
    }

    // Due strictly before from and still open; a task due exactly at from is not overdue.
    public List<Task> getOverdueTasks(Date from) {
        String where = appendAndClause(tasklistFilter) + getNotDeletedSelection() + " and (" + "due < " + from.getTime() + " and " + "completed is null)";
        return queryTasks(getContext(), where, null, "due, completed, position, updated desc");
    }

    // A task with no due date counts as due; otherwise due must be at or before Clock.now().
    public static boolean isDueForReminder(final Task task) {
        return !task.isCompleted() && (task.getDue() == null || task.getDue().getValue() <= Clock.now().getValue());
    }

    // The LIKE test only narrows the rows, and isRecurring decides. The index advances only when a
    // task is kept, since remove shifts the next task into the current slot.
    public List<Task> getRecurringTasks() {
        final String where = appendAndClause(tasklistFilter) + getNotDeletedSelection()
                + " and completed is null and notes like '%RRULE%'";
        final List<Task> allRecurringTasks = TaskAdapter.queryTasks(getContext(), where, null, null);
        int i = 0;
        while (i <= allRecurringTasks.size() - 1) {
            final Task task = allRecurringTasks.get(i);
            if (!task.isRecurring()) {
                allRecurringTasks.remove(i);
            } else {
                i++;
            }
        }

        return allRecurringTasks;
    }

    // Tasks due before now that are either still open or were completed at or after now; a task
    // due yesterday and completed an hour from now is included.
    public List<Task> getTasksActiveAt(Date now) {
        final String where = appendAndClause(tasklistFilter) + getNotDeletedSelection() + " and (" +
                "(" + "due" +
                " < " + now.getTime()
                + " and " + "completed is null) or" +
                " (" + "due" + " < " + now.getTime() + " and "
                + "completed" + " >= " + now.getTime() + "))";
        return queryTasks(getContext(), where, null, "due, completed, position, updated desc");

    }

    public List<Task> getTasksWithRecurrences(Date now) {
        final List<Task> tasks = getTasksActiveAt(now);
        // The cast holds because queryTasks returns the ArrayList built by cursorToTasks; that
        // same list is changed in place and returned.
        ArrayList<Task> result = (ArrayList<Task>) tasks;
        addRecurrencesFrom(now, result);
        return tasks;
    }

    // With evaluateRepeatCounts set, addRecurrencesFor only counts occurrences and creates none,
    // so this sets repeat counts on the listed tasks and leaves the list's contents unchanged. The
    // start passed on is the earlier of the day before from and the earliest recurring due date.
    private List<Task> addRecurrencesFrom(final Date from, final ArrayList<Task> taskList) {
        // 24 hours before from; 1000*60*60*24 is 86,400,000, which fits in an int.
        Date previousDay = new Date(from.getTime() - (1000 * 60 * 60 * 24));
        final List<Task> recurringTasks = getRecurringTasks();

        long earliestDue = previousDay.getTime();
        for (final Task task : recurringTasks) {
            if (earliestDue > task.getDue().getValue()) {
                earliestDue = task.getDue().getValue();
            }
        }
        // counts repeats from the earliest recurring due date up to the previous day
        addRecurrencesFor(taskList, new Date(earliestDue), previousDay, recurringTasks, true, false);
        return taskList;
    }

    public List<Task> getOverdueTasksWithRecurrences(Date now) {
        final List<Task> tasks = getOverdueTasks(now);
        ArrayList<Task> result = (ArrayList<Task>) tasks;
        addRecurrencesFrom(now, result);
        return tasks;
    }

    // Completed tasks in range are kept, and occurrences falling exactly at the current time are
    // left out.
    public List<Task> getTasksWithRecurrencesBetween(Date from, Date to) {
        final List<Task> tasks = queryTasksDueBetween(from, to);
        ArrayList<Task> result = (ArrayList<Task>) tasks;
        addRecurrences(result, from, to, false, true);
        return tasks;
    }

    // Only open tasks in range; occurrences at the current time are kept.
    public List<Task> getOpenTasksWithRecurrencesBetween(Date from, Date to) {
        final List<Task> tasks = getOpenTasksDueBetween(from, to);
        ArrayList<Task> result = (ArrayList<Task>) tasks;
        addRecurrences(result, from, to, false, false);
        return tasks;
    }

    private void addRecurrences(final ArrayList<Task> taskList,
                                final Date from, final Date till, boolean evaluateRepeatCounts, final boolean excludeNowForRecurrence) {
        final List<Task> recurringTasks = getRecurringTasks();
        addRecurrencesFor(taskList, from, till, recurringTasks, evaluateRepeatCounts, excludeNowForRecurrence);
    }

    // Generates occurrences of each recurring task up to till, or in counting mode only tallies
    // them, then merges the occurrences into taskList by date. In counting mode the tallied repeat
    // counts are finally copied onto the listed tasks.
    private void addRecurrencesFor(final ArrayList<Task> taskList,
                                   final Date from, final Date till, final List<Task> recurringTasks, final boolean evaluateRepeatCounts, final boolean excludeNowForRecurrence) {

        final long currentTime = Clock.nowCalendar().getTimeInMillis();
        // Past repeats are counted outside counting mode only when from equals the current time to
        // the millisecond.
        final boolean dateIsCurrent = from.getTime() == currentTime;

        final List<DatedTask> virtualTasks = new ArrayList<>();
        for (final Task task : recurringTasks) {
            // Counting starts from the task's own due date; otherwise dates are generated from the
            // window start.
            final Date start = evaluateRepeatCounts ? new Date(task.getDue().getValue()) : from;
            final Iterator<Date> dateIterator = task.getRecurrenceDates(start);
            while (dateIterator.hasNext()) {
                final Date nextDate = dateIterator.next();
                // The first date past till ends this task's loop, so later dates are never read.
                if (nextDate.getTime() > till.getTime()) {
                    if (evaluateRepeatCounts) {
                        // In counting mode, a count of exactly 1 is reset to 0 when the first date
                        // past till also lies in the future.
                        if (task.getRepeatCount() == 1 && nextDate.getTime() > currentTime) {
                            task.setRepeatCount(0);
                        }
                    }
                    break;
                }
                // In counting mode each date up to till is tallied and skipped, so no occurrence
                // is built. Otherwise a date is tallied when the window starts now and the date is
                // already past, and an occurrence may still be built for it.
                if (evaluateRepeatCounts || dateIsCurrent && nextDate.getTime() < currentTime) {
                    task.setRepeatCount(task.getRepeatCount() + 1);
                    if (evaluateRepeatCounts) {
                        continue;
                    }
                }
                // Dates at or before the stored due date produce no occurrence.
                if (nextDate.getTime() > task.getDue().getValue()) {
                    boolean excludeThis = excludeNowForRecurrence && nextDate.getTime() == currentTime;
                    if (!excludeThis) {
                        com.google.api.services.tasks.model.Task oldApiTask = (com.google.api.services.tasks.model.Task) task.getApiTask();

                        // The occurrence copies only id, title and notes and sets due to the date
                        // in the app's time zone; status, completion and position are left unset.
                        com.google.api.services.tasks.model.Task virtualApiTask = new com.google.api.services.tasks.model.Task();
                        virtualApiTask.setId(oldApiTask.getId());
                        virtualApiTask.setTitle(oldApiTask.getTitle());
                        virtualApiTask.setNotes(oldApiTask.getNotes());
                        virtualApiTask.setDue(new DateTime(nextDate, TimeZoneUtils.getTimeZone()));

                        // Shares the source's local id and list, and is flagged as a recurrence
                        // instance.
                        final Task newTask = new Task(virtualApiTask, task.getLocalId(), task.getTaskList());
                        newTask.setRecurrenceInstance(true);

                        virtualTasks.add(new DatedTask(nextDate, newTask));
                    }
                }
            }
        }

        // Sorts by date, then position, so occurrences merge in date order.
        Collections.sort(virtualTasks);

        // Merges occurrences into taskList, which must already be sorted by due ascending. Each
        // pass moves one slot: an occurrence goes before the first task due later than it, and
        // after an insert the index lands on the shifted task so it is compared again with the
        // next occurrence. Past the end, the rest are appended. Tasks due 1 and 5 with occurrences
        // 3 and 7 give 1, 3, 5, 7.
        int currentSourceSpot = 0;
        while (virtualTasks.size() > 0) {
            if (currentSourceSpot > taskList.size() - 1) {
                final Task nextVirtualTaskToInsert = virtualTasks.get(0).getTask();
                taskList.add(nextVirtualTaskToInsert);
                virtualTasks.remove(0);
            } else {
                final DatedTask nextVirtualTaskToInsert = virtualTasks.get(0);
                final Task sourceTask = taskList.get(currentSourceSpot);
                if (sourceTask.getDue().getValue() > nextVirtualTaskToInsert.getDate().getTime()) {
                    //add an event to the list here
                    taskList.add(currentSourceSpot, nextVirtualTaskToInsert.getTask());
                    virtualTasks.remove(0);
                }
            }

            currentSourceSpot++;
        }

        // The listed rows are separate objects from those returned by getRecurringTasks, so counts
        // are copied across by local id.
        if (evaluateRepeatCounts) {
            for (final Task recurringTask : recurringTasks) {
                for (final Task task : taskList) {
                    if (task.getLocalId() == recurringTask.getLocalId()) {
                        task.setRepeatCount(recurringTask.getRepeatCount());
                    }
                }
            }
        }
    }

    // Marks every completed task in the selected lists as deleted and saves each through
    // saveTaskWithRecurrence on the plain tasks URI.
    public void hideCompletedTasks() {
        final String where = appendAndClause(tasklistFilter) + getNotDeletedSelection() + " and " + "completed is not null";
        final List<Task> doneTasks = queryTasks(getContext(), where, null, null);
        for (Task task : doneTasks) {
            com.google.api.services.tasks.model.Task apiTask = (com.google.api.services.tasks.model.Task) task.getApiTask();
            apiTask.setDeleted(Boolean.valueOf(true));
            TaskAdapter.saveTaskWithRecurrence(getContext(), task, false);
        }
    }

    // Sets the API deleted flag rather than a completion state, then saves through
    // saveTaskWithRecurrence, whose result is always true.
    public static boolean completeTask(Context context, Task task, boolean isInstance) {
        com.google.api.services.tasks.model.Task apiTask = (com.google.api.services.tasks.model.Task) task.getApiTask();
        apiTask.setDeleted(Boolean.valueOf(true));
        boolean result = TaskAdapter.saveTaskWithRecurrence(context, task, isInstance);
        return result;
    }

    public static Task getTaskById(Context context, long taskId) {
        // Looks up by local row id; null when no row matches or the row's list is deleted, since
        // only live lists are passed in for matching.
        Task task = TaskAdapter.queryFirstTask(context, TaskAdapter.getTaskLists(context), "_id=?", new String[]{String.valueOf(taskId)});
        return task;
    }

    public static Task getActiveTaskById(Context context, long taskId) {
        // Like getTaskById but also skips rows flagged deleted.
        Task task = TaskAdapter.queryFirstTask(context, TaskAdapter.getTaskLists(context), getNotDeletedSelection() + " and " + "_id=?", new String[]{String.valueOf(taskId)});
        return task;
    }

    public static List<Task> getTasksInTaskList(Context context, long tasklistId) {
        // Not limited by tasklistFilter; the list id is concatenated as a number.
        String selection = "local_tasklist_id=" + tasklistId + " and " + getNotDeletedSelection();
        List<Task> tasks = TaskAdapter.queryTasks(context, selection, null, null);
        return tasks;
    }

    public static String getNotDeletedSelection() {
        // IS NOT is null-safe in SQLite, so rows whose deleted column is NULL also match; only the
        // value '1' is excluded.
        return "deleted is not '1'";
    }

    private static String appendAndClause(String where) {
        // A blank filter adds nothing; otherwise it is followed by " and " so the caller can
        // append the next condition.
        return !where.trim().equals("") ? where + " and " : "";
    }

    // Converts only the first row; returns null for a null or empty cursor, or when that row's
    // list is not in taskLists.
    public static Task queryFirstTask(Context context, List<TaskList> taskLists, String selection, String[] selectionArgs) {
        Task task = null;
        Cursor cursor = context.getContentResolver().query(TaskProvider.getTasksUri(context), TaskColumns.PROJECTION, selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                task = TaskAdapter.cursorToTask(cursor, taskLists);
            }
            return task;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Task> queryTasks(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // Lists are loaded first so each row can be linked to its TaskList; rows whose list is
        // absent are dropped by cursorToTasks.
        List<TaskList> taskLists = getTaskLists(context);

        Cursor cursor = context.getContentResolver().query(TaskProvider.getTasksUri(context), TaskColumns.PROJECTION, selection, selectionArgs, sortOrder);

        try {
            return cursorToTasks(cursor, taskLists);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Task> cursorToTasks(Cursor cursor, List<TaskList> taskLists) {
        List<Task> tasks = new ArrayList<Task>();
        if (cursor != null && cursor.getCount() > 0) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Task task = cursorToTask(cursor, taskLists);
                // Null means the row's list was not found; such rows are skipped rather than
                // failing the whole read.
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    private static Task cursorToTask(Cursor cursor, Iterable<TaskList> taskLists) {
        int taskLocalId = cursor.getInt(cursor.getColumnIndex("_id"));
        long tasklistId = cursor.getLong(cursor.getColumnIndex("local_tasklist_id"));
        TaskList taskList = findTaskList(taskLists, tasklistId);
        if (taskList == null) {
            return null;
        }
        String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
        String selfUri = cursor.getString(cursor.getColumnIndex("selfuri"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String kind = cursor.getString(cursor.getColumnIndex("kind"));
        // getLong yields 0 for a NULL column, so the isColumnNull checks below decide whether a
        // date or flag is set, not these raw values.
        long updated = cursor.getLong(cursor.getColumnIndex("updated"));
        String parent = cursor.getString(cursor.getColumnIndex("parent"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
        boolean wasUpdated = cursor.getInt(cursor.getColumnIndex("was_updated")) != 0;
        long completed = cursor.getLong(cursor.getColumnIndex("completed"));
        long due = cursor.getLong(cursor.getColumnIndex("due"));
        String etag = cursor.getString(cursor.getColumnIndex("etag"));
        String notes = cursor.getString(cursor.getColumnIndex("notes"));
        String position = cursor.getString(cursor.getColumnIndex("position"));
        int hidden = cursor.getInt(cursor.getColumnIndex("hidden"));

        com.google.api.services.tasks.model.Task apiTask = new com.google.api.services.tasks.model.Task();
        apiTask.setId(remoteId);
        apiTask.setSelfLink(selfUri);
        apiTask.setStatus(status);
        apiTask.setKind(kind);
        apiTask.setUpdated(isColumnNull(cursor, "updated") ? null : Clock.fromMillis(updated));
        apiTask.setParent(parent);
        apiTask.setTitle(title);
        apiTask.setDeleted(isColumnNull(cursor, "deleted") ? null : Boolean.valueOf(DbBooleans.toBoolean(deleted)));
        apiTask.setCompleted(isColumnNull(cursor, "completed") ? null : Clock.fromMillis(completed));
        apiTask.setDue(isColumnNull(cursor, "due") ? null : Clock.fromMillis(due));
        apiTask.setEtag(etag);
        apiTask.setNotes(notes);
        apiTask.setPosition(position);
        apiTask.setHidden(isColumnNull(cursor, "hidden") ? null : Boolean.valueOf(DbBooleans.toBoolean(hidden)));

        Task task = new Task(apiTask, taskLocalId, taskList);
        return task;
    }

    // Linear scan by local list id; the first match wins, null if none.
    private static TaskList findTaskList(Iterable<TaskList> taskLists, long tasklistId) {
        for (TaskList list :
                taskLists) {
            if (list.getId() == tasklistId) {
                return list;
            }
        }
        return null;
    }

    private static boolean isColumnNull(Cursor cursor, String columnName) {
        return cursor.isNull(cursor.getColumnIndex(columnName));
    }

    //endregion

    //region reminders
    public static Long getNearestReminderTime(final Context context, final ArrayList<Long> ids) {
        // ids is an output parameter: cleared, then filled with the local ids of every task whose
        // reminder falls at the returned time.
        ids.clear();
        final Calendar now = Calendar.getInstance();
        final long timeOfDayMillis = 3600000L * now.get(Calendar.HOUR_OF_DAY) + 60000L * now.get(Calendar.MINUTE);
        final long startOfDayMillis = Clock.nowCalendar().getTimeInMillis();
        final long endOfDayMillis = startOfDayMillis + (1000 * 60 * 60 * 24); //say, today's a 24 hour day

        String where = getNotDeletedSelection()                                                           //not deleted
                .concat(" and ").concat("completed is null") //AND incomplete AND
                .concat(" and ").concat("(notes is not null and length(notes) > 15)") //AND has notes
                .concat(" and (").concat("due <= " + endOfDayMillis) //AND due today OR before
                .concat(" or ").concat("due is null") // OR no due at all)
                .concat(")");
        // Only tasks passing hasReminders are used below; the notes length test in the query
        // narrows rows before that.
        final List<Task> pendingTasks = TaskAdapter.queryTasks(context, where, null, null);
        Long earliestReminderTime = null;
        for (final Task task : pendingTasks) {
            final List<String> reminders = task.getReminderOffsets();
            if (!task.hasReminders()) {
                continue;
            }

            Long thisReminderTime = null;
            for (final String offsetString : reminders) {
                final long offsetMillis = Long.parseLong(offsetString);
                // Each offset is added as milliseconds to the base taken from Clock.nowCalendar.
                long result = startOfDayMillis + offsetMillis;
                //if it is earlier than current time of day - it's for tomorrow morning
                if (result <= startOfDayMillis + timeOfDayMillis
                        || task.getDue() != null && task.getDue().getValue() == endOfDayMillis) {
                    // At 14:30 with offsets 32,400,000 (09:00) and 64,800,000 (18:00), the first
                    // is at or before 52,200,000 and moves a day later, so the task's time is base
                    // + 64,800,000. A task due exactly at endOfDayMillis has every offset moved a
                    // day.
                    result = result + 24 * 60 * 60 * 1000L;
                }
                if (thisReminderTime == null) {
                    thisReminderTime = result;
                } else {
                    thisReminderTime = Math.min(thisReminderTime, result);
                }
            }
            if (thisReminderTime == null) {
                continue;
            }
            // Across tasks the smallest time wins: a strictly earlier time replaces the collected
            // ids, and an equal time adds the task's id once.
            final long thisTaskLocalId = task.getLocalId();
            if (earliestReminderTime == null) {
                earliestReminderTime = thisReminderTime;
                ids.add(thisTaskLocalId);
            } else if (earliestReminderTime > thisReminderTime) {
                ids.clear();
                ids.add(thisTaskLocalId);
                earliestReminderTime = thisReminderTime;
            } else if (earliestReminderTime.equals(thisReminderTime) && !ids.contains(thisTaskLocalId)) {
                ids.add(thisTaskLocalId);
            }
        }

        // Null when no task has reminders; otherwise the earliest time goes through
        // Clock.convertDate and is returned as epoch milliseconds.
        return earliestReminderTime == null ? null : Clock.convertDate(new Date(earliestReminderTime)).getTime();
    }

    //endregion

    //region onserver sync state

    public List<Long> ensureDefaultTaskListAndGetIds() {
        final Context context = getContext();
        // Purging first means lists removed here are not counted when deciding whether a default
        // list is needed.
        purgeDeleted(context);
        // create a local task list when there are no task lists at all
        if (getTaskLists(context).size() == 0) {
            com.google.api.services.tasks.model.TaskList apiTaskList = new com.google.api.services.tasks.model.TaskList();
            apiTaskList.setId("local_tasklist");
            apiTaskList.setTitle("local");
            // The 0 passed as local id is not written by taskListToContentValues, so the provider
            // assigns the row id; the color is palette index 16, or the last index when the
            // palette is shorter.
            TaskAdapter.insertTaskList(context, new TaskList(apiTaskList, 0, AppSettings.TASKLIST_COLORS[Math.min(16, AppSettings.TASKLIST_COLORS.length - 1)], 0, false, false));
        }


        // Selects every live list and rebuilds the filter from them, replacing any earlier
        // selection.
        List<TaskList> tasklists = getTaskLists(context);
        ArrayList<Long> selectedLists = new ArrayList<Long>();
        for (TaskList taskList : tasklists) {
            selectedLists.add(taskList.getId());
        }
        Long[] selectedListArray = new Long[selectedLists.size()];
        selectedLists.toArray(selectedListArray);
        updateTasklistFilter(selectedListArray);
        return selectedLists;
    }

    public void updateTasklistFilter(Long[] selectedListArray) {
        // Deleted lists are read again on each call, so the filter follows the current database.
        tasklistFilter = buildTaskListFilter(getContext(), selectedListArray);
    }

    // For ids [3, 5, 9] with list 5 deleted the result is "(local_tasklist_id=3 or
    // local_tasklist_id=9)". When no ids are given or all are deleted, "(0=1)" makes each filtered
    // query match nothing.
    private static String buildTaskListFilter(Context context, Long[] selectedLists) {
        List<TaskList> deletedTasklists = getDeletedTaskLists(context);

        StringBuilder filterBuilder = new StringBuilder();
        for (Long itemId : selectedLists) {
            boolean exclude = false;
            for (TaskList deletedTasklist : deletedTasklists) {
                if (deletedTasklist.getId() == itemId) {
                    exclude = true;
                    break;
                }
            }
            if (exclude) {
                continue;
            }

            if (filterBuilder.length() > 0) {
                filterBuilder.append(" or ");
            }
            filterBuilder.append("local_tasklist_id=");
            filterBuilder.append(itemId);
        }
        if (filterBuilder.length() == 0) {
            return "(0=1)";
        } else {
            return "(" + filterBuilder.toString() + ")";
        }

    }


    public static List<TaskList> getDeletedTaskLists(Context context) {
        // Any positive is_deleted marks a list deleted; no sort order is given.
        String selection = "is_deleted>0";
        Cursor cursor = context.getContentResolver().query(TaskProvider.getTaskListsUri(context), TaskListColumns.PROJECTION, selection, null, null);
        try {
            return cursorToTaskLists(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    //endregion
}
