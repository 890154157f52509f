/*
 * Opens the app's SQLite database at schema version 20, creating the error, task and task-list
 * tables on a fresh install and migrating older files in onUpgrade. The upgrade blocks are
 * cumulative rather than exclusive: a database at version 14 runs all three, one at 18 runs the
 * last two, and one at 19 runs only the last.
 */
package app.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.ThemeColors;
import app.provider.contract.TaskColumns;
import app.provider.contract.TaskListColumns;

public class OrganizerOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME ="OrganizerData";
    public static final int DATABASE_VERSION = 20;

    public static boolean isFirstVersion(int version) {
        return version == 1;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    public OrganizerOpenHelper(Context context) {
        super(context, DATABASE_NAME, null,DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ErrorTable.createTableSql());
        db.execSQL(TaskColumns.createTableSql());
        db.execSQL(TaskListColumns.createTableSql());
        db.execSQL(ErrorTable.createIndexSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases up to version 14 predate the error table, so it is created here.
        if(oldVersion<=14) {
            db.execSQL(ErrorTable.createTableSql());
        }

        if(oldVersion<=18) {
            db.execSQL("alter table tasklists add column need_upload integer;");
            db.execSQL("alter table tasklists add column is_deleted integer default 0;");
            db.execSQL("alter table tasklists add column position integer;");
            // Existing lists keep their current order by taking their row id as their initial
            // position.
            db.execSQL("update tasklists set position = _id;");
            db.execSQL("alter table tasklists add column color integer default " + ThemeColors.eventColorPalette[0] + ";");
            db.execSQL("alter table tasks add column local_tasklist_id integer;");
            // Links each task to its local list by matching the task's tasklist_id against the
            // list's remote_id; a task with no matching list gets null.
            db.execSQL("update tasks set local_tasklist_id = (select _id from tasklists tl where tl.remote_id = tasks.tasklist_id);");
        }

        if(oldVersion<=19)
        {
            db.execSQL("alter table tasks add column was_updated TEXT;");
            db.execSQL("update tasks set was_updated = 1;");

        }

    }
}
