/*
 * Reads and writes tasks and task lists through the app's content provider, mapping cursor rows
 * and ContentValues to and from Google Tasks API model objects wrapped in TaskItem and
 * TaskListEntry. The static helpers cover row mapping (readTask/readList,
 * taskToValues/listToValues), queries that keep only rows whose list is active, and saving, where
 * saveTask can spawn the next instance of a completed recurring task. Each instance holds a
 * listFilter SQL fragment built by setListFilter. The dated, undated and overdue queries put it in
 * front of their own conditions through prefixAnd. addOccurrences merges read-only occurrences of
 * recurring tasks into those date-sorted results, while findNextAlarmTime and DueOrderComparator
 * treat reminder strings as milliseconds from the start of a day.
 */
package app.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.TaskList;

import app.time.TimeZones;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import agenda.TaskItem;
import agenda.TaskListEntry;

import app.core.ThemeColors;

import app.provider.contract.TaskColumns;
import app.provider.contract.TaskListColumns;

import ru.elvoro.organizer.PreferenceHelper;
import ru.elvoro.organizer.DateTimeUtils;
import ru.elvoro.organizer.OrganizerApplication;
import ru.elvoro.organizer.provider.TaskProvider;

public class TaskRepository {
    /**
     * Created lazily by getInstance using double-checked locking on lock. Being volatile, other
     * threads see a fully built object once the reference is set. It is public, so outside code
     * can also replace it.
     */
    public static volatile TaskRepository instance;
    /**
     * SQL selection fragment that limits tasks to the chosen lists. An empty string means no
     * limit, because prefixAnd turns it into either "X and " or "" so that it can start any
     * selection.
     */
    public String listFilter = "";
    /**
     * Sort clause for the dated queries: earliest due first, then completed, then position, then
     * most recently updated. addOccurrences relies on the due ordering when it merges occurrences.
     */
    public final String ORDER = "due, completed, position, updated desc";

    public static final Object lock = new Object();

    public TaskRepository() {
    }

    /**
     * The filter is built right away, and buildListFilter queries the provider through the
     * application context, so that context must already be available.
     */
    public TaskRepository(Long[] taskListIds) {
        this.setListFilter(taskListIds);
    }

    /**
     * Only the first call reads the list ids from PreferenceHelper. Later changes to that
     * preference reach the shared instance only through setListFilter or getListIds.
     */
    public static TaskRepository getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TaskRepository(PreferenceHelper.getTaskListIds());
                }
            }
        }

        return instance;
    }

    @Nullable
    public static TaskItem loadTaskById(Context context, long id) {
        // Active lists are passed in, so a task whose list is deleted comes back as null. There is
        // no deleted-task condition, so a task marked deleted still loads.
        return queryTask(context, loadActiveLists(context), "_id=?", new String[]{String.valueOf(id)});
    }

    @Nullable
    public static TaskListEntry findListByRemoteId(Context context, String id) {
        // Only the first matching row is read, and the cursor is closed in every case, including
        // when a row is returned.
        Cursor c = context.getContentResolver().query(TaskProvider.getTasklistsUri(context),
                TaskListColumns.PROJECTION,
                "remote_id=?", new String[]{String.valueOf(id)}, null);

        if (c != null)
            try {
                if (c.moveToFirst()) {
                    return readList(c);
                }

            } finally {
                c.close();
            }

        return null;
    }

    /**
     * Rows are also filtered to active lists inside queryTasks, so asking for the tasks of a
     * deleted list gives an empty result.
     */
    public static List<TaskItem> loadTasksByListId(Context context, long listid) {
        return queryTasks(context, "local_tasklist_id=" + listid + " and " + getNotDeletedFilter(), null, null);
    }

    @Nullable
    public static TaskListEntry findListById(Iterable<TaskListEntry> lists, long listId) {
        // Linear scan that returns the first entry with a matching local id.
        for (TaskListEntry listEntry : lists) {
            if (listEntry.getLocalId() == listId) {
                return listEntry;
            }
        }

        return null;
    }

    public static Account[] getGoogleAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        return accountManager.getAccountsByType("com.google");
    }

    public static TaskRepository create() {
        return new TaskRepository();
    }

    public static TaskRepository createFor(Long[] taskListIds) {
        return new TaskRepository(taskListIds);
    }

    /**
     * Every write method takes runningSync and uses it to choose between the sync URI and the
     * normal tasks URI.
     */
    public static Uri getTaskUri(Context context, boolean runningSync) {
        return runningSync ? TaskProvider.getTasksSyncUri(context) : TaskProvider.getTasksUri(context);
    }

    /**
     * Builds a selection matching the given list ids, skipping lists that are marked as deleted.
     */
    public static String buildListFilter(Context context, Long[] listIds) {
        // Ids of lists flagged deleted are loaded once and checked against each requested id. For
        // example, ids {3, 5, 7} with list 5 deleted give "(local_tasklist_id=3 or
        // local_tasklist_id=7)".
        List<TaskListEntry> listEntries = loadDeletedLists(context);
        StringBuilder selectionBuilder = new StringBuilder();
        boolean occured;
        for (Long id : listIds) {
            occured = false;
            for (TaskListEntry entry : listEntries) {
                if (entry.getLocalId() == id) {
                    occured = true;
                    break;
                }
            }

            if (!occured) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" or ");
                }

                selectionBuilder.append("local_tasklist_id=").append(id);
            }
        }

        // When no id is left (an empty array or all lists deleted), "(0=1)" matches no row. An
        // empty string here would instead let prefixAnd drop the restriction and match every list.
        if (selectionBuilder.length() == 0)
            return "(0=1)";

        return "(" + selectionBuilder + ")";
    }

    @SuppressLint("Range")
    public static boolean isNullColumn(Cursor c, String col) {
        // Needed because Cursor.getLong and getInt return 0 for SQL NULL. Without this check,
        // readTask could not tell a missing date from epoch 0.
        return c.isNull(c.getColumnIndex(col));
    }

    /**
     * Soft delete: the row stays in the table with its deleted flag set, and queries using
     * getNotDeletedFilter hide it. The result is whatever saveTask returns.
     */
    public static boolean markDeleted(Context context, TaskItem task, boolean runningSync) {
        com.google.api.services.tasks.model.Task apiTask = task.getTask();
        apiTask.setDeleted(true);
        return saveTask(context, task, runningSync);
    }

    public static void postponeToTomorrow(Context context, TaskItem task, boolean runningSync) {
        Calendar calendar = DateTimeUtils.getTodayUtcCalendar();

        // 1000 * 60 * 60 * 24L = 86,400,000 ms, one day after today's UTC midnight. The long
        // suffix keeps the multiplication out of int overflow.
        DateTime dt = new DateTime(calendar.getTimeInMillis() + 1000 * 60 * 60 * 24L);
        task.setDueKeepingTime(dt);

        saveTask(context, task, runningSync);
    }

    public static String getNotDeletedFilter() {
        // SQL "is not" treats NULL as a comparable value, so rows whose deleted column is NULL
        // also match and count as not deleted.
        return "deleted is not '1'";
    }

    @Nullable
    public static TaskItem queryTask(Context context, List<TaskListEntry> lists, String filterString, String[] filterArgs) {
        // Only the first row is read. If that row's list is not in lists, the result is null even
        // when later rows would qualify.
        Cursor c = context.getContentResolver().query(TaskProvider.getTasksUri(context), TaskColumns.PROJECTION, filterString,
                filterArgs, null);
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return readTask(c, lists);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    @NonNull
    public static List<TaskItem> queryTasks(Context context, String filterString, String[] filterArgs, String order) {
        final List<TaskItem> result;
        // Active lists are loaded once per call and shared by every row. A null selection returns
        // all rows in active lists, which is how loadAllTasks works.
        final List<TaskListEntry> lists = TaskRepository.loadActiveLists(context);
        final Cursor c = context.getContentResolver().query(TaskProvider.getTasksUri(context), TaskColumns.PROJECTION, filterString,
                filterArgs, order);

        try {
            result = readTasks(c, lists);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    @NonNull
    public static List<TaskListEntry> loadDeletedLists(Context context) {
        // Any non-zero is_deleted counts as deleted, matching readList, which treats any non-zero
        // value as true.
        Cursor c = context.getContentResolver().query(TaskProvider.getTasklistsUri(context),
                TaskListColumns.PROJECTION,
                "is_deleted>0", null, null);

        try {
            return readLists(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The provider assigns the local id, and it is read back from the returned row URI.
     */
    public static long insertTask(Context context, com.google.api.services.tasks.model.Task task, long listId, boolean runningSync) {
        ContentValues values = taskToValues(task, listId);
        Uri uri = context.getContentResolver().insert(getTaskUri(context, runningSync), values);
        return ContentUris.parseId(uri);
    }

    @NonNull
    public static List<TaskListEntry> loadActiveLists(Context context) {
        // Ordered by position, so callers get lists in display order.
        Cursor c = context.getContentResolver()
                .query(TaskProvider.getTasklistsUri(context),
                        TaskListColumns.PROJECTION,
                        "is_deleted=0",
                        null,
                        "position");
        try {
            return readLists(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static long insertTaskWithList(Context context, TaskItem task, long listId, boolean runningSync) {
        return insertTask(context, task.getTask(), listId, runningSync);
    }

    public static long insertList(Context context, TaskListEntry list) {
        ContentValues contentvalues = listToValues(list);
        Uri uri = context.getContentResolver().insert(TaskProvider.getTasklistsUri(context), contentvalues);
        return ContentUris.parseId(uri);
    }

    /**
     * The values are captured before snapshotCompleted runs. saveTask reads isCompletionChanged
     * before it calls this method, so it sees the state from before the snapshot.
     */
    public static void updateTask(Context context, TaskItem task, boolean runningSync) {
        ContentValues values = taskValuesOf(task);
        task.snapshotCompleted();
        Uri taskUri = ContentUris.withAppendedId(getTaskUri(context, runningSync), task.getId());
        context.getContentResolver().update(taskUri, values, null, null);
    }

    /**
     * "(local_tasklist_id=3)" becomes "(local_tasklist_id=3) and ", while a blank or
     * whitespace-only filter becomes "". Callers can then always append their own conditions.
     */
    public static String prefixAnd(String filterString) {
        if (!filterString.trim().equals(""))
            return filterString + " and ";

        return "";
    }

    @NonNull
    public static ContentValues taskToValues(com.google.api.services.tasks.model.Task task, long localListId) {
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
        values.put("local_tasklist_id", localListId);
        return values;
    }

    /**
     * Boolean flags are stored as 1 or 0. The local id is left out here too, so this serves both
     * insertList and updateList.
     */
    public static ContentValues listToValues(TaskListEntry listEntry) {
        ContentValues values = new ContentValues();
        TaskList list = listEntry.getTaskList();
        values.put("remote_id", list.getId());
        values.put("selfuri", list.getSelfLink());
        values.put("kind", list.getKind());
        values.put("title", list.getTitle());
        values.put("etag", list.getEtag());
        values.put("color", listEntry.getColor());
        values.put("need_upload", listEntry.isDirty() ? 1 : 0);
        values.put("is_deleted", listEntry.isDeleted() ? 1 : 0);
        values.put("position", listEntry.getPosition());
        return values;
    }

    /**
     * Hard delete. The list's tasks are removed first, then the list row, both matched by the same
     * local id. The stored remote-update preference for the list's remote id is then cleared.
     */
    public static void deleteList(Context context, TaskListEntry list) {
        long id = list.getLocalId();

        context.getContentResolver().delete(TaskProvider.getTasksUri(context), "local_tasklist_id=?", new String[] { String.valueOf(id) } );
        context.getContentResolver().delete(TaskProvider.getTasklistsUri(context), "_id=?", new String[] { String.valueOf(id) } );

        PreferenceHelper.clearRemoteUpdate(list.getTaskList().getId());
    }

    @NonNull
    public static ContentValues taskValuesOf(TaskItem task) {
        // The list's local id comes from the task's own TaskListEntry, so updates keep the task in
        // its current list.
        return taskToValues(task.getTask(), task.getTaskList().getLocalId());
    }

    @NonNull
    public static TaskListEntry readList(Cursor c) {
        // The projection must include every column read here, because the indexes from
        // getColumnIndex are used without checking.
        int colorIndex = c.getColumnIndex("color");
        int needUploadIndex = c.getColumnIndex("need_upload");
        int isDeletedIndex = c.getColumnIndex("is_deleted");

        int localId = c.getInt(c.getColumnIndex("_id"));
        String remoteId = c.getString(c.getColumnIndex("remote_id"));
        String selfUri = c.getString(c.getColumnIndex("selfuri"));
        String kind = c.getString(c.getColumnIndex("kind"));
        String title = c.getString(c.getColumnIndex("title"));
        String etag = c.getString(c.getColumnIndex("etag"));
        int color = c.getInt(colorIndex);
        boolean isDirty = c.getInt(needUploadIndex) != 0;
        boolean isDeleted = c.getInt(isDeletedIndex) != 0;
        int position = c.getInt(c.getColumnIndex("position"));

        TaskList list = new TaskList();
        list.setId(remoteId);
        list.setSelfLink(selfUri);
        list.setKind(kind);
        list.setTitle(title);
        list.setEtag(etag);

        return new TaskListEntry(list, localId, color, position, isDirty, isDeleted);
    }

    @NonNull
    public static List<TaskListEntry> readLists(Cursor cur) {
        List<TaskListEntry> result = new ArrayList<>();

        if ((cur != null) && cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                result.add(readList(cur));
                cur.moveToNext();
            }
        }

        return result;
    }

    @NonNull
    public static List<TaskItem> readTasks(@Nullable Cursor cur, @NonNull List<TaskListEntry> lists) {
        List<TaskItem> result = new ArrayList<>();

        if (cur != null && cur.getCount() > 0) {

            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                TaskItem readTask = readTask(cur, lists);
                if (readTask != null)
                    result.add(readTask);
            }
        }

        return result;
    }

    /**
     * Reads the task at the cursor position; returns null when its list is not among the given lists.
     */
    @Nullable
    public static TaskItem readTask(Cursor c, Iterable<TaskListEntry> lists) {
        // The list is resolved before any other column is read, so rows outside the given lists
        // cost only two reads.
        int localId = c.getInt(c.getColumnIndex("_id"));
        long localListId = c.getLong(c.getColumnIndex("local_tasklist_id"));
        TaskListEntry list = findListById(lists, localListId);
        if (list == null) {
            return null;
        }

        String id = c.getString(c.getColumnIndex("remote_id"));
        String selfUri = c.getString(c.getColumnIndex("selfuri"));
        String status = c.getString(c.getColumnIndex("status"));
        String kind = c.getString(c.getColumnIndex("kind"));
        long updated = c.getLong(c.getColumnIndex("updated"));
        String parent = c.getString(c.getColumnIndex("parent"));
        String title = c.getString(c.getColumnIndex("title"));
        int deleted = c.getInt(c.getColumnIndex("deleted"));
        long completed = c.getLong(c.getColumnIndex("completed"));
        long due = c.getLong(c.getColumnIndex("due"));
        String eTag = c.getString(c.getColumnIndex("etag"));
        String notes = c.getString(c.getColumnIndex("notes"));
        String position = c.getString(c.getColumnIndex("position"));
        int hidden = c.getInt(c.getColumnIndex("hidden"));

        com.google.api.services.tasks.model.Task apiTask = new com.google.api.services.tasks.model.Task();
        apiTask.setId(id);
        apiTask.setSelfLink(selfUri);
        apiTask.setStatus(status);
        apiTask.setKind(kind);
        // For each nullable column, isNullColumn picks null over the 0 that getLong returned,
        // keeping "no date" distinct from epoch 0.
        apiTask.setUpdated(isNullColumn(c, "updated") ? null : DateTimeUtils.toDateTime(updated));
        apiTask.setParent(parent);
        apiTask.setTitle(title);
        // The integer columns deleted and hidden go through OrganizerOpenHelper.isFirstVersion,
        // and a NULL column stays null.
        apiTask.setDeleted(isNullColumn(c, "deleted") ? null : OrganizerOpenHelper.isFirstVersion(deleted));
        apiTask.setCompleted(isNullColumn(c, "completed") ? null : DateTimeUtils.toDateTime(completed));
        apiTask.setDue(isNullColumn(c, "due") ? null : DateTimeUtils.toDateTime(due));
        apiTask.setEtag(eTag);
        apiTask.setNotes(notes);
        apiTask.setPosition(position);
        apiTask.setHidden(isNullColumn(c, "hidden") ? null : OrganizerOpenHelper.isFirstVersion(hidden));

        // The item carries the local row id and the resolved list entry, which taskValuesOf and
        // the write methods use later.
        return new TaskItem(apiTask, localId, list);
    }

    @NonNull
    public static List<TaskItem> loadAllTasks(Context context) {
        return queryTasks(context, null, null, null);
    }

    /**
     * Finds the nearest upcoming reminder time and fills the list with the ids of the tasks that fire at it.
     */
    public static Long findNextAlarmTime(Context context, ArrayList<Long> taskIdsWithCurrentAlarm) {
        // Cleared first, so the list holds only the ids found by this call.
        taskIdsWithCurrentAlarm.clear();
        Calendar calendar = Calendar.getInstance();
        // Local wall-clock time since midnight in milliseconds. At 14:30 it is 14 × 3,600,000 + 30
        // × 60,000 = 52,200,000.
        long hour = 60 * 60 * 1000L * calendar.get(Calendar.HOUR_OF_DAY);
        long min = 60 * 1000L * calendar.get(Calendar.MINUTE);
        long nowTime = min + hour;

        long dateTimeNow = DateTimeUtils.getTodayUtcCalendar().getTimeInMillis();

        long dateTimeNowPlusOneDay = dateTimeNow + 1000 * 60 * 60 * 24L;
        // Takes tasks due no later than tomorrow's UTC midnight (today's midnight + 86,400,000).
        String dateCondition = "due <= " + dateTimeNowPlusOneDay;

        // Only tasks that are not deleted, not completed, have notes longer than 15 characters,
        // and are due by tomorrow or undated are considered.
        String filterString = getNotDeletedFilter() +
                " and " + "completed is null and " +
                "(notes is not null and length(notes) > 15)" +
                " and (" + dateCondition + " or due is null)";

        Long tMin = null;
        Long t = null;
        List<TaskItem> tasks = queryTasks(context, filterString, null, null);
        for (TaskItem task : tasks) {
            List<String> reminderList = task.getReminderList();
            if (task.hasReminders()) {
                // now is today's UTC midnight plus the local time of day computed above.
                long now = dateTimeNow + nowTime;
                for (String reminder : reminderList) {
                    // Each reminder is an offset from the start of the day. A reminder of
                    // "32400000" (9:00) checked at 14:30 gives alarm 32,400,000 < now 52,200,000
                    // (both past midnight), so it moves 86,400,000 ms ahead to tomorrow 9:00.
                    long alarm = Long.parseLong(reminder) + dateTimeNow;
                    // already passed today or the task is due tomorrow: fire on the next day
                    if (now >= alarm || (task.getDue() != null && task.getDue().getValue() == dateTimeNowPlusOneDay)) {
                        alarm += 1000 * 60 * 60 * 24L;
                    }

                    // tMin keeps the earliest alarm among this task's reminders.
                    if (tMin == null) {
                        tMin = alarm;
                    } else {
                        tMin = Math.min(tMin, alarm);
                    }
                }

                // t is the earliest alarm over all tasks. An equal time adds the task's id once,
                // an earlier time replaces the collected ids, and a later time is ignored.
                if (tMin != null) {
                    long id = task.getId();
                    if (t == null) {
                        taskIdsWithCurrentAlarm.add(id);
                        t = tMin;
                    } else if (t <= tMin) {
                        if (t.equals(tMin) && !taskIdsWithCurrentAlarm.contains(id)) {
                            taskIdsWithCurrentAlarm.add(id);
                        }
                    } else {
                        taskIdsWithCurrentAlarm.clear();
                        taskIdsWithCurrentAlarm.add(id);
                        t = tMin;
                    }
                }
            }
            // Reset so the next task's earliest alarm is computed from its own reminders only.
            tMin = null;
        }

        // Returns null when no queried task has reminders.
        if (t == null) {
            return null;
        }

        // The chosen time is passed through addTimeZoneOffset before it is returned as epoch
        // milliseconds.
        return DateTimeUtils.addTimeZoneOffset(new Date(t)).getTime();
    }

    /**
     * Unlike loadTaskById, this also rejects tasks marked deleted.
     */
    public static TaskItem findActiveTaskById(Context context, long taskLocalId) {
        List<TaskListEntry> lists = loadActiveLists(context);
        String taskSelectionString = getNotDeletedFilter() + " and " + "_id=?";
        return queryTask(context, lists, taskSelectionString, new String[]{String.valueOf(taskLocalId)});
    }

    /**
     * Saves the task; a completed recurring task additionally spawns a new task for its next occurrence.
     */
    public static boolean saveTask(Context context, TaskItem task, boolean runningSync) {
        // A new instance is spawned only when the task is recurring, now completed, and its
        // completion changed since the last snapshot. Saving an already completed task again
        // therefore spawns nothing.
        if (task.hasRecurrence() && task.isCompleted() && task.isCompletionChanged()) {
            Date nextOccurrence = task.getNextOccurrence();
            if (nextOccurrence != null) {
                // A copy of the task model is inserted into the same list, then reloaded so it can
                // be edited as a TaskItem with a local id.
                long taskLocalId = insertTask(context, task.getTaskModel(), task.getTaskList().getLocalId(), runningSync);
                TaskItem newTask = TaskRepository.loadTaskById(context, taskLocalId);

                if (newTask != null) {
                    DateTime nextOccurrenceDateTime = DateTimeUtils.toDateTime(nextOccurrence.getTime());
                    // The copy is reopened and moved to the next occurrence. The original then has
                    // its recurrence cleared before its own write below, so only the new row
                    // carries the rule forward.
                    newTask.setCompleted(false);
                    newTask.setDue(nextOccurrenceDateTime);
                    updateTask(context, newTask, runningSync);
                    task.setRecurrence(null);
                }
            }
        }

        // The original is always written, and true is always returned.
        updateTask(context, task, runningSync);
        return true;
    }

    public static boolean isVisibleToday(TaskItem task) {
        // Visible when not deleted and either undated or due at or before today's DateTime.
        return !task.isDeleted() && ((task.getDue() == null) || (task.getDue().getValue() <= DateTimeUtils.getTodayDateTime().getValue()));
    }

    public static void updateTaskState(Context context, TaskItem task, boolean completed) {
        // Always saves through the normal tasks URI (runningSync false), so recurring completion
        // handling applies.
        task.setCompleted(completed);
        saveTask(context, task, false);
    }

    /**
     * Deleted lists are collected as well as active ones, so every list row and all of its tasks
     * are hard-deleted.
     */
    public static void deleteAllLists(Context context) {
        List<TaskListEntry> lists = new ArrayList<>();
        lists.addAll(loadDeletedLists(context));
        lists.addAll(loadActiveLists(context));
        for (TaskListEntry list : lists) {
            deleteList(context, list);
        }
    }

    public static void updateList(Context context, TaskListEntry list) {
        ContentValues values = listToValues(list);
        Uri listUri = ContentUris.withAppendedId(TaskProvider.getTasklistsUri(context), list.getLocalId());
        context.getContentResolver().update(listUri, values, null, null);
    }

    /**
     * Only lists that isLocalList reports as local are kept, and every other list loses its row
     * and its tasks.
     */
    public static void deleteRemoteLists(Context context) {
        List<TaskListEntry> lists = new ArrayList<>();
        lists.addAll(loadDeletedLists(context));
        lists.addAll(loadActiveLists(context));
        for (TaskListEntry list : lists) {
            if (!list.isLocalList())
                deleteList(context, list);
        }
    }

    public static Comparator<TaskItem> dueComparator() {
        return new DueOrderComparator();
    }

    /**
     * Each call queries the provider for deleted lists, so the filter reflects list state at the
     * time of the call.
     */
    public void setListFilter(Long[] listIds) {
        listFilter = buildListFilter(getContext(), listIds);
    }

    /**
     * No selection is given, so deleted tasks and tasks in every list are counted. A null cursor
     * counts as 0.
     */
    public long countTasks() {
        String[] projection = {"_id"};

        Cursor cursor = this.getContext().getContentResolver().query(TaskProvider.getTasksUri(this.getContext()),
                projection,
                null,
                null,
                null);

        if (cursor == null) return 0;

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @NonNull
    public List<Long> getListIds() {
        Context context = this.getContext();
        // Side effect: non-local lists and their tasks are removed before the ids are collected.
        deleteRemoteLists(context);
        List<TaskListEntry> lists = loadActiveLists(context);
        if (lists.size() == 0) {
            // no lists left: create a local one so tasks always have a list
            TaskList taskList = new TaskList();
            taskList.setId("local_tasklist");
            taskList.setTitle("local");
            // Min(16, length - 1) keeps the palette index valid for palettes shorter than 17
            // colours.
            insertList(context, new TaskListEntry(taskList, 0, ThemeColors.eventColorPalette[Math.min(16, ThemeColors.eventColorPalette.length - 1)], 0, false, false));
        }

        // Reloaded so that a list inserted just above is included with its provider-assigned id.
        lists = loadActiveLists(context);
        List<Long> listIds = new ArrayList<>();
        for (TaskListEntry list : lists) {
            listIds.add(list.getLocalId());
        }

        Long[] ids = new Long[listIds.size()];
        listIds.toArray(ids);
        // The filter now covers every active list, and the same ids are returned to the caller.
        setListFilter(ids);
        return listIds;
    }

    public void deleteCompletedTasks() {
        // Each completed task in the filtered lists is soft-deleted through saveTask, one provider
        // update per task.
        List<TaskItem> completed = queryTasks(getContext(), prefixAnd(listFilter) + getNotDeletedFilter() + " and " + "completed is not null", null, null);
        for (TaskItem task : completed) {
            com.google.api.services.tasks.model.Task apiTask = task.getTask();
            apiTask.setDeleted(true);
            saveTask(getContext(), task, false);
        }
    }

    /**
     * Overdue tasks followed by the recurrence pass of expandRecurring. The cast holds because
     * readTasks builds an ArrayList.
     */
    public List<TaskItem> getExpandedOverdue(Date pPastDate) {
        List<TaskItem> tasks = getOverdueTasks(pPastDate);
        return expandRecurring(pPastDate, (ArrayList<TaskItem>) tasks);
    }

    public List<TaskItem> getPastIncompleteTasks(Date pPastDate) {
        // Due strictly before pPastDate and not completed, restricted to the current list filter.
        String dateCondition = "due < " + pPastDate.getTime();
        return queryTasks(getContext(), (prefixAnd(listFilter) +
                        getNotDeletedFilter() + " and " +
                        "(" + dateCondition + " and " + "completed is null)"),
                null, ORDER);
    }

    public List<TaskItem> getExpandedPastIncomplete(Date pPastDate) {
        List<TaskItem> tasks = getPastIncompleteTasks(pPastDate);
        return expandRecurring(pPastDate, (ArrayList<TaskItem>) tasks);
    }

    public final List<TaskItem> expandRecurring(Date pPastDate, ArrayList<TaskItem> tasks) {
        // pPastDate minus 86,400,000 ms, one day earlier, serves as the end date for the
        // recurrence pass.
        long minDate = pPastDate.getTime() - 86400000L;
        Date today = new Date(minDate);

        List<TaskItem> recurringTasks = getRecurringTasks();
        // The start becomes the earliest of that day and every recurring task's due.
        long earliestDate = today.getTime();
        for (TaskItem recurring : recurringTasks) {
            if (earliestDate > recurring.getDue().getValue()) {
                earliestDate = recurring.getDue().getValue();
            }
        }

        Date earliestStartDate = new Date(earliestDate);
        // With justExpanded true, each date up to the end only increments the task's skipped
        // count, and no occurrence is inserted. The counts are then copied onto matching task
        // rows.
        addOccurrences(tasks, earliestStartDate, today, recurringTasks, true, false);

        return tasks;
    }

    public List<TaskItem> getTasksInRange(Date pBeginDate, Date pEndDate) {
        // Both ends are inclusive, and tasks without a due date never match.
        String dateCondition = "due >= " + pBeginDate.getTime() + " and " +
                "due <= " + pEndDate.getTime();

        return queryTasks(getContext(), (prefixAnd(listFilter) +
                        getNotDeletedFilter() + " and " +
                        dateCondition),
                null, ORDER);
    }

    public List<TaskItem> getExpandedTasksInRange(Date pBeginDate, Date pEndDate) {
        ArrayList<TaskItem> tasks = (ArrayList<TaskItem>) getTasksInRange(pBeginDate, pEndDate);
        // todayOnly is true, so the only occurrences added are those falling exactly on today's
        // UTC midnight.
        addRecurrences(tasks, pBeginDate, pEndDate, false, true);

        return tasks;
    }

    public List<TaskItem> getUndatedTasks() {
        // No due-date order applies, because every row here has a NULL due.
        return queryTasks(getContext(), (prefixAnd(listFilter) +
                        getNotDeletedFilter() + " and " +
                        "due is null "),
                null, ("completed, position, updated desc"));
    }

    public List<TaskItem> getRecurringTasks() {
        // LIKE '%RRULE%' pre-selects candidates cheaply, and hasRecurrence then drops those that
        // are not recurring.
        List<TaskItem> tasks = queryTasks(getContext(), (prefixAnd(listFilter) +
                        getNotDeletedFilter() + " and " +
                        "completed is null" + " and " +
                        "notes like '%RRULE%'"),
                null, null);

        int i = 0;
        // i advances only when an item is kept, because removal shifts later items down. In [a, b,
        // c] with b removed at i=1, c moves to index 1 and is checked next.
        while (i <= tasks.size() - 1) {
            if (!tasks.get(i).hasRecurrence()) {
                tasks.remove(i);
                continue;
            }
            i++;
        }

        return tasks;
    }

    public List<TaskItem> getIncompleteInRange(Date pBeginDate, Date pEndDate) {
        String dateCondition = "due >= " + pBeginDate.getTime() + " and " +
                "due <= " + pEndDate.getTime();

        return queryTasks(getContext(), (prefixAnd(listFilter) +
                        getNotDeletedFilter() + " and " +
                        ("completed is null and " + dateCondition)),
                null, ORDER);
    }

    /**
     * todayOnly is false, so every occurrence in the range after the task's stored due is merged
     * in.
     */
    public List<TaskItem> getExpandedIncompleteInRange(Date pBeginDate, Date pEndDate) {
        ArrayList<TaskItem> tasks = (ArrayList<TaskItem>) getIncompleteInRange(pBeginDate, pEndDate);
        addRecurrences(tasks, pBeginDate, pEndDate, false, false);
        return tasks;
    }

    public List<TaskItem> getUndatedIncomplete() {
        return queryTasks(getContext(), (prefixAnd(listFilter) +
                        getNotDeletedFilter() + " and " +
                        "completed is null and due is null "),
                null, ("completed, position, updated desc"));
    }

    public final Context getContext() {
        return OrganizerApplication.getContext();
    }

    /**
     * Inserts the occurrences of the recurring tasks into the date-sorted task list.
     */
    public final void addOccurrences(ArrayList<TaskItem> tasks, Date pBeginDate, Date pEndDate, List<TaskItem> recurringTasks, boolean justExpanded, boolean todayOnly) {
        long todayTime = DateTimeUtils.getTodayUtcCalendar().getTimeInMillis();
        // Counts as today only when the begin date equals today's UTC midnight exactly.
        boolean today = (pBeginDate.getTime() == todayTime);

        ArrayList<Occurrence> occurrences = new ArrayList<>();

        for (TaskItem recurring : recurringTasks) {
            // In expansion mode each task iterates from its own due date, and pBeginDate is then
            // only used for the today check.
            Date beginDate = justExpanded ? new Date(recurring.getDue().getValue()) : pBeginDate;
            Iterator<Date> dates = recurring.getRecurrenceIterator(beginDate);

            while (dates.hasNext()) {
                Date recurrencyDate = dates.next();

                // Iteration stops at the first date past the end. In expansion mode, a count of
                // exactly 1 is reset to 0 when that date lies after today.
                if (recurrencyDate.getTime() > pEndDate.getTime()) {
                    if (justExpanded && recurring.getSkippedCount() == 1 && recurrencyDate.getTime() > todayTime) {
                        recurring.setSkippedCount(0);
                    }

                    break;
                }

                // The skipped count grows for every date in expansion mode, or for dates before
                // today when the range starts today. In expansion mode nothing more happens for
                // that date.
                if (justExpanded || (today && recurrencyDate.getTime() < todayTime)) {
                    recurring.setSkippedCount(recurring.getSkippedCount() + 1);

                    if (justExpanded) {
                        continue;
                    }
                }

                // Dates not strictly after the stored due are skipped, since that instance is the
                // real row. With todayOnly, any date other than todayTime is also skipped.
                if (!(recurrencyDate.getTime() > recurring.getDue().getValue()) ||
                        (todayOnly && !(todayOnly && recurrencyDate.getTime() == todayTime))
                ) {
                    continue;
                }

                // The occurrence copies only the remote id, title and notes, with due set to the
                // occurrence date in the TimeZones zone. It shares the original's local id and
                // list and is flagged read-only.
                com.google.api.services.tasks.model.Task tempTask = recurring.getTask();
                com.google.api.services.tasks.model.Task apiTask = new com.google.api.services.tasks.model.Task();
                apiTask.setId(tempTask.getId());
                apiTask.setTitle(tempTask.getTitle());
                apiTask.setNotes(tempTask.getNotes());
                apiTask.setDue(new DateTime(recurrencyDate, TimeZones.getTimeZone()));
                TaskItem occurrenceAsTask = new TaskItem(apiTask, recurring.getId(), recurring.getTaskList());
                occurrenceAsTask.readOnlyOccurrence = true;
                Occurrence occurrence = new Occurrence(recurrencyDate, occurrenceAsTask);
                occurrences.add(occurrence);
            }
        }

        // Sorted by date, then by position.
        Collections.sort(occurrences);

        int j = 0;

        // Merges into tasks, which must be sorted by due. Each occurrence goes before the first
        // task due later, ties go after, and the rest are appended. Dues [1, 5] with occurrences
        // [3, 7] give [1, 3, 5, 7].
        while (occurrences.size() > 0) {
            if (j > tasks.size() - 1) {
                tasks.add(occurrences.get(0).getTask());
                occurrences.remove(0);
            } else {
                Occurrence occurrence = occurrences.get(0);
                TaskItem task = tasks.get(j);

                if (task.getDue().getValue() > occurrence.getDate().getTime()) {
                    tasks.add(j, occurrence.getTask());
                    occurrences.remove(0);
                }
            }
            j++;
        }

        if (justExpanded) {
            // Copies each recurring task's final skipped count onto every item with the same local
            // id, which includes its real row.
            for (TaskItem r1 : recurringTasks) {
                for (TaskItem t : tasks) {
                    if (t.getId() == r1.getId()) {
                        t.setSkippedCount(r1.getSkippedCount());
                    }
                }
            }
        }
    }

    public final void addRecurrences(ArrayList<TaskItem> tasks, Date pBeginDate, Date pEndDate, boolean justExpanded, boolean todayOnly) {
        // Recurring tasks are loaded under the current list filter, so only occurrences from the
        // filtered lists are merged.
        List<TaskItem> recurringTasks = getRecurringTasks();
        addOccurrences(tasks, pBeginDate, pEndDate, recurringTasks, justExpanded, todayOnly);
    }

    public List<TaskItem> getOverdueTasks(Date pPastDate) {
        // Overdue means due before pPastDate and either still incomplete or completed at or after
        // pPastDate.
        return queryTasks(getContext(), (prefixAnd(listFilter)
                        + getNotDeletedFilter()
                        + " and ("
                        + ("(due < " + pPastDate.getTime() + " and " +
                        "completed is null) or " +
                        "(due < " + pPastDate.getTime() + " and " +
                        "completed >= " + pPastDate.getTime() + ")")
                        + ")"),
                null,
                ORDER);
    }

    /**
     * Occurrences sort by date, then by the position string, with a null position first. A null
     * other compares as equal.
     */
    public static class Occurrence implements Comparable<Occurrence> {
        public final Date date;
        public final TaskItem task;

        public Occurrence(Date date, TaskItem task) {
            this.date = date;
            this.task = task;
        }

        public Date getDate() {
            return date;
        }

        public TaskItem getTask() {
            return task;
        }

        @Override
        public int compareTo(Occurrence other) {
            if (other == null)
                return 0;

            int result = date.compareTo(other.date);
            if (result != 0)
                return result;

            String taskPosition = task.getTask().getPosition();
            String otherPosition = other.task.getTask().getPosition();

            if (taskPosition == null && otherPosition == null)
                return 0;
            else if (taskPosition != null && otherPosition != null)
                return taskPosition.compareTo(otherPosition);
            else if (taskPosition == null)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Orders tasks for reminders. The time of day is fixed when the comparator is constructed, so
     * a comparator reused later keeps that earlier time.
     */
    public static class DueOrderComparator implements Comparator<TaskItem> {
        public final long nowOffset;

        public DueOrderComparator() {
            Calendar calendar = Calendar.getInstance();
            long hour = 60 * 60 * 1000L * calendar.get(Calendar.HOUR_OF_DAY);
            long min = 60 * 1000L * calendar.get(Calendar.MINUTE);
            nowOffset = hour + min;
        }

        @Override
        public int compare(TaskItem lhs, TaskItem rhs) {
            // Tasks with reminders come before tasks without, and two tasks without reminders
            // compare equal.
            if (!lhs.hasReminders()) {
                return rhs.hasReminders() ? 1 : 0;
            } else if (!rhs.hasReminders()) {
                return -1;
            }

            long lhg = latestOffset(lhs);
            long rhg = latestOffset(rhs);

            // A larger latestOffset sorts first, and ties are broken by higher local id first.
            if (lhg != rhg) {
                return (lhg > rhg) ? -1 : 1;
            }

            long lhgi = lhs.getId();
            long rhgi = rhs.getId();
            if (lhgi != rhgi) {
                return (lhgi > rhgi) ? -1 : 1;
            }

            return 0;
        }

        /**
         * Reminders later than the current time are negated, so reminders already past rank above
         * upcoming ones. At 14:30 (52,200,000), 9:00 gives +32,400,000 and 18:00 gives
         * −64,800,000, so the result is 32,400,000.
         */
        public final long latestOffset(TaskItem el) {
            Long offsetE = null;
            for (String alarm :
                    el.getReminderList()) {
                long alarmFromDayStart = Long.parseLong(alarm);
                long currentOffset = (alarmFromDayStart > nowOffset) ? -1 * alarmFromDayStart : alarmFromDayStart;
                if (offsetE == null) {
                    offsetE = currentOffset;
                } else {
                    offsetE = Math.max(offsetE, currentOffset);
                }
            }

            return offsetE;
        };
    }
}
