/*
 * Base for data-access classes: each instance builds its own OrganizerOpenHelper from the context
 * and hands out readable or writable databases from it, and close releases that helper.
 */
package app.account;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseAccess {
    public final Context context;
    public final OrganizerOpenHelper helper;

    public SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public DatabaseAccess(Context context) {
        this.context = context;
        helper = new OrganizerOpenHelper(context);
    }
}
