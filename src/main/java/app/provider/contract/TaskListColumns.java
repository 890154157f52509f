/*
 * Names the SQLite table for task lists, its MIME types for directory and single-item URIs, and
 * its column names, and builds the CREATE TABLE statement from the same constants so that
 * projections and schema use identical names.
 */
package app.provider.contract;

import android.provider.BaseColumns;

public class TaskListColumns {
    public static final String TABLE_NAME = "tasklists";
    public static final String TASKLISTS_DIR_TYPE = "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.tasklists";
    public static final String TASKLIST_ITEM_TYPE = "vnd.android.cursor.item/vnd.ru.elvoro.organizer.tasklist";

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_REMOTE_ID = "remote_id";
    public static final String COLUMN_SELF_URI = "selfuri";

    public static final String COLUMN_KIND = "kind";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ETAG = "etag";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_NEED_UPLOAD = "need_upload";
    public static final String COLUMN_IS_DELETED = "is_deleted";
    public static final String COLUMN_POSITION = "position";
    /**
     * Lists every column the table creates, starting with _id, so a query using it returns each
     * stored field; cursor column indexes follow this array's order.
     */
    public static final String[] PROJECTION = {
        COLUMN_ID,
        COLUMN_REMOTE_ID,
        COLUMN_SELF_URI,
        COLUMN_KIND,
        COLUMN_TITLE,
        COLUMN_ETAG,
        COLUMN_COLOR,
        COLUMN_NEED_UPLOAD,
        COLUMN_IS_DELETED,
        COLUMN_POSITION,
    };

    /**
     * The _id column uses AUTOINCREMENT, so SQLite never reuses the id of a deleted list; color,
     * need_upload, is_deleted and position are stored as integers.
     */
    public static String createTableSql() {
        return "create table " + TABLE_NAME + " (" +
            COLUMN_ID + " integer primary key autoincrement," +
            COLUMN_REMOTE_ID + " text," +//id листа
            COLUMN_KIND + " text," + //Type of the resource
            COLUMN_TITLE + " text," +// title of the task list
            COLUMN_ETAG + " text," +//ETag of the resource.
            COLUMN_COLOR + " integer," +
            COLUMN_NEED_UPLOAD + " integer," +
            COLUMN_IS_DELETED + " integer," +
            COLUMN_POSITION + " integer," +
            COLUMN_SELF_URI + " text" +//URL pointing to this task list.
            ");";
    }
}
