/*
 * Stores integer codes in the error table and answers whether a code is present or whether the
 * table holds more than nine rows. Every method opens a database through the inherited helper and
 * closes the helper in a finally block, so no connection stays open between calls and each call
 * opens its own.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ErrorDao extends DatabaseAccess {

    public void addCode(int code)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ErrorTable.COLUMN_CODE, code);
        SQLiteDatabase db = getWritableDb();
        try
        {
            db.insert(ErrorTable.TABLE_NAME,null,contentValues);
        }
        finally
        {
            close();
        }
    }

    public void clear() {
        SQLiteDatabase db = getWritableDb();
        try
        {
            // Removes every row but keeps the table, so the autoincrement ids go on counting
            // upward afterwards.
            db.execSQL("delete from "+ErrorTable.TABLE_NAME+";");

        }
        finally
        {
            close();
        }
    }

    public boolean containsCode(int code) {
        final SQLiteDatabase db = getReadableDb();
        try
        {
            // Only the row count of this query is read; the fetched columns are not used.
            final Cursor cursor = db.query(ErrorTable.TABLE_NAME, ErrorTable.COLUMNS, ErrorTable.COLUMN_CODE + "=" + code, null, null,null,null);
            if (cursor != null)
            {
                try
                {
                    if(cursor.getCount()>0)
                        return true;
                }
                finally
                {
                    cursor.close();
                }
            }

        }
        finally
        {
            close();
        }
        return false;
    }

    public boolean isFull() {
        final SQLiteDatabase db = getReadableDb();
        try
        {
            final Cursor cursor = db.query(ErrorTable.TABLE_NAME, ErrorTable.COLUMNS, null, null, null,null,null);
            if (cursor != null)
            {
                try
                {
                    // More than nine rows counts as full: 9 rows give false, 10 give true.
                    if(cursor.getCount()>9)
                        return true;
                }
                finally
                {
                    cursor.close();
                }
            }

        }
        finally
        {
            close();
        }
        return false;

    }

    public ErrorDao(Context context) {
        super(context);
    }

    // The int argument is ignored.
    public ErrorDao(Context context, int ignored) {
        super(context);
    }
}
