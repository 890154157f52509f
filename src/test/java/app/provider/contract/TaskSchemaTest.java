package app.provider.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task store's tables, as the SQL of the contract classes creates them. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchemaTest {
    @Test
    public void tablesTakeAndGiveBackATaskOfAList() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(TaskListColumns.getCreateTableSql());
        db.execSQL(TaskColumns.getCreateTableSql());

        ContentValues list = new ContentValues();
        list.put(TaskListColumns.COLUMN_TITLE, "Home");
        long listId = db.insert(TaskListColumns.TABLE_NAME, null, list);

        ContentValues task = new ContentValues();
        task.put(TaskColumns.COLUMN_TITLE, "Buy milk");
        task.put(TaskColumns.COLUMN_DUE, 1700000000000L);
        task.put(TaskColumns.COLUMN_LOCAL_TASKLIST_ID, String.valueOf(listId));
        assertTrue(db.insert(TaskColumns.TABLE_NAME, null, task) > 0);

        try (Cursor c = db.query(TaskColumns.TABLE_NAME, TaskColumns.ALL_COLUMNS,
                TaskColumns.COLUMN_LOCAL_TASKLIST_ID + "=?", new String[]{String.valueOf(listId)}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Buy milk", c.getString(c.getColumnIndexOrThrow(TaskColumns.COLUMN_TITLE)));
            assertEquals(1700000000000L, c.getLong(c.getColumnIndexOrThrow(TaskColumns.COLUMN_DUE)));
        }
        db.close();
    }
}
