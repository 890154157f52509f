package app.provider.contract;

import android.provider.BaseColumns;

public class TaskColumns {

    public static final String TABLE_NAME = "tasks";
    public static final String TASKS_DIR_TYPE = "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.tasks";
    public static final String TASK_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.elvoro.organizer.task";

    public static final String TASKS_SYNC_DIR_TYPE =
        "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.tasks_for_sync_adapter";
    public static final String TASK_SYNC_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.ru.elvoro.organizer.task_for_sync_adapter";

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_WAS_UPDATED = "was_updated";
    public static final String COLUMN_REMOTE_ID = "remote_id";
    public static final String COLUMN_LOCAL_TASKLIST_ID = "local_tasklist_id";
    public static final String COLUMN_SELF_URI = "selfuri";

    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_UPDATED = "updated";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_COMPLETED = "completed";
    public static final String COLUMN_DUE = "due";
    public static final String COLUMN_ETAG = "etag";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String[] PROJECTION = {
        COLUMN_ID,
        COLUMN_REMOTE_ID,
        COLUMN_SELF_URI,
        COLUMN_STATUS,
        COLUMN_WAS_UPDATED,
        COLUMN_KIND,
        COLUMN_UPDATED,
        COLUMN_PARENT,
        COLUMN_TITLE,
        COLUMN_DELETED,
        COLUMN_COMPLETED,
        COLUMN_DUE,
        COLUMN_ETAG,
        COLUMN_NOTES,
        COLUMN_POSITION,
        COLUMN_HIDDEN,
        COLUMN_LOCAL_TASKLIST_ID,
    };

    public static String createTableSql() {
        return "create table " + TABLE_NAME + " (" +
            COLUMN_ID + " integer primary key autoincrement," +
            COLUMN_REMOTE_ID + " text," + //Task ID
            COLUMN_WAS_UPDATED + " TEXT," +//Did local changes happen?
            COLUMN_STATUS + " text," +//Status of the task
            COLUMN_KIND + " text," +//Type of the resource
            COLUMN_UPDATED + " NUMERIC," +//Last modification time of the task
            COLUMN_PARENT + " text," +//Parent task identifier
            COLUMN_TITLE + " text," +//Title of the task.
            COLUMN_DELETED + " TEXT," +//Flag indicating whether the task has been deleted
            COLUMN_COMPLETED + " NUMERIC," +//Completion date of the task
            COLUMN_DUE + " NUMERIC," +//Due date of the task
            COLUMN_ETAG + " text," +//ETag of the resource.
            COLUMN_NOTES + " text," +//Notes describing the task.
            COLUMN_POSITION + " text," +//Position of the task among its sibling tasks
            COLUMN_LOCAL_TASKLIST_ID + " text," + // id листа
            COLUMN_HIDDEN + " TEXT," + //Flag indicating whether the task is hidden.
            COLUMN_SELF_URI + " text);";// URL pointing to this task.
    }
}
