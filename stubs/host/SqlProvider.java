/*
 * Stand-in support (host side, not Android's): the common part of the calendar and contacts
 * provider stand-ins. Each keeps its rows in an in-memory SQLite database (Robolectric runs the
 * native SQLite), runs the callers' selections and sort orders as SQL, and announces every change
 * on its authority's base URI through ContentResolver.notifyChange.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

abstract class SqlProvider extends ContentProvider {
    protected SQLiteDatabase db;
    private final Uri changeUri;
    private final String[] schema;

    SqlProvider(Uri changeUri, String... schema) {
        this.changeUri = changeUri;
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema)
            db.execSQL(sql);
        return true;
    }

    /** Runs the query; the rows are read at once, so later changes cannot slip into the cursor. */
    protected Cursor select(String table, String[] projection, String clause, String arg, String selection,
                            String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table, projection, where(clause, selection), args(clause, arg, selectionArgs),
                null, null, sortOrder);
        cursor.getCount();
        cursor.setNotificationUri(getContext().getContentResolver(), changeUri);
        return cursor;
    }

    /** The caller's selection narrowed by one clause with a single "?" (e.g. "_id=?"), if any. */
    protected static String where(String clause, String selection) {
        if (clause == null)
            return selection;
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    protected static String[] args(String clause, String arg, String[] selectionArgs) {
        if (clause == null)
            return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[count + 1];
        all[0] = arg;
        if (count > 0)
            System.arraycopy(selectionArgs, 0, all, 1, count);
        return all;
    }

    /** The row id of a ".../table/#" URI, or null. */
    protected static String rowId(Uri uri) {
        return uri.getPathSegments().size() == 2 ? String.valueOf(Long.parseLong(uri.getLastPathSegment())) : null;
    }

    protected Long firstLong(String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        }
    }

    protected long insertRow(String table, ContentValues values) {
        long id = db.insertOrThrow(table, null, values);
        changed();
        return id;
    }

    protected void changed() {
        getContext().getContentResolver().notifyChange(changeUri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
