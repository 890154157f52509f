/*
 * Runs a ContentProvider over two SQLite tables, tasklists and tasks, opened through
 * OrganizerOpenHelper. URIs live under the package name plus ".authority", and each table has two
 * path families: a plain one and a "_for_sync_adapter" one, each with a list form and a "/#" id
 * form. Inserts and updates through plain paths mark tasks with was_updated true and ask the
 * Google account sync to push the change, while sync paths set was_updated false and request
 * nothing. Every delete, insert and update notifies observers and calls
 * OnTaskAlertReceiver.cancelAndScheduleNext. onCreate must run registerUris before any URI can
 * match.
 */
package ru.elvoro.organizer.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.account.OrganizerOpenHelper;

import java.util.List;

import db.SelectionBuilder;

import ru.elvoro.organizer.OnTaskAlertReceiver;
import ru.elvoro.organizer.PreferenceHelper;

public class TaskProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher. Odd and even values do not mark list versus id forms
     * consistently, so check registerUris for the mapping.
     */
    public static final int MATCH_TASKLISTS = 1;
    public static final int MATCH_TASKLIST_ID = 2;
    public static final int MATCH_TASKS = 3;
    public static final int MATCH_TASK_ID = 4;
    public static final int MATCH_TASKS_SYNC = 5;
    public static final int MATCH_TASKS_SYNC_ID = 6;
    public static final int MATCH_TASK_LISTS_SYNC_ID = 7;
    public static final int MATCH_TASK_LISTS_SYNC = 8;

    /**
     * These URIs are cached statically on first request and then shared by every caller and
     * provider instance.
     */
    public static Uri tasklistsUri;
    public static Uri tasksUri;
    public static Uri tasksSyncUri;
    public static Uri taskListsSyncUri;

    public static Uri baseUri;

    /**
     * Derived once from the package name, so package "a.b" gives authority "a.b.authority".
     */
    public static String authority;

    public static final String TASKLISTS_PATH = "tasklists";

    public static final String TASKS_PATH = "tasks";
    public static final String TASKS_SYNC_PATH = "tasks_for_sync_adapter";
    public static final String TASK_LISTS_SYNC_PATH = "task_lists_for_sync_adapter";

    /**
     * Starts empty and matches nothing until registerUris adds the eight patterns.
     */
    public final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public OrganizerOpenHelper dbHelper;

    /**
     * The first context passed decides the cached value, and later calls reuse it whatever context
     * they pass.
     */
    public static String getAuthority(Context context) {
        if (authority == null) {
            authority = context.getPackageName() + ".authority";
        }
        return authority;
    }

    public static Uri getBaseUri(Context context) {
        if (baseUri == null) {
            baseUri = Uri.parse("content://" + getAuthority(context));
        }
        return baseUri;
    }

    public static Uri getTasksUri(Context context) {
        if (tasksUri == null) {
            tasksUri = getBaseUri(context).buildUpon().appendPath(TASKS_PATH).build();
        }
        return tasksUri;
    }

    public static Uri getTasksSyncUri(Context context) {
        if (tasksSyncUri == null) {
            tasksSyncUri = getBaseUri(context).buildUpon().appendPath(TASKS_SYNC_PATH).build();
        }
        return tasksSyncUri;
    }

    public static Uri getTasklistsUri(Context context) {
        if (tasklistsUri == null) {
            tasklistsUri = getBaseUri(context).buildUpon().appendPath(TASKLISTS_PATH).build();
        }
        return tasklistsUri;
    }

    public static Uri getTaskListsSyncUri(Context context) {
        if (taskListsSyncUri == null) {
            taskListsSyncUri = getBaseUri(context).buildUpon().appendPath(TASK_LISTS_SYNC_PATH).build();
        }
        return taskListsSyncUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;

        final List<String> pathSegments = uri.getPathSegments();
        // The id comes from the second path segment before the URI is matched, so "tasks/42" gives
        // 42 and "tasks" gives null. A non-numeric second segment throws NumberFormatException
        // before the unknown-URI check runs.
        Long id = pathSegments.size() > 1 ? Long.parseLong(pathSegments.get(1)) : null;

        SelectionBuilder b = new SelectionBuilder();

        // The caller's selection is given to the builder first, and the _id clause is added below
        // only when the URI carries an id.
        b.where(selection);

        // Plain and sync paths both delete from the same table. A list URI deletes by the caller's
        // selection alone, so an empty selection can affect every row.
        switch (uriMatcher.match(uri)) {
            case MATCH_TASKLIST_ID:
            case MATCH_TASKLISTS:
            case MATCH_TASK_LISTS_SYNC:
            case MATCH_TASK_LISTS_SYNC_ID:
                table = "tasklists";
                if (id != null) {
                    b.where("_id = " + id);
                }
                break;
            case MATCH_TASKS:
            case MATCH_TASK_ID:
            case MATCH_TASKS_SYNC:
            case MATCH_TASKS_SYNC_ID:
                table = "tasks";
                if (id != null) {
                    b.where("_id = " + id);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Unlike insert and update, delete never calls requestSync, whichever path family is used.
        int count = dbHelper.getWritableDatabase().delete(table, b.build(), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null, false);
        // Alerts are rescheduled after every delete, even when no row was removed.
        OnTaskAlertReceiver.cancelAndScheduleNext(getContext());
        return count;
    }

    /**
     * Must run before any match call, which is why onCreate calls it first. Each of the four paths
     * is registered bare and with "/#", where "#" matches only digits.
     */
    public final void registerUris() {
        uriMatcher.addURI(getAuthority(getContext()), TASKLISTS_PATH, MATCH_TASKLISTS);
        uriMatcher.addURI(getAuthority(getContext()), TASKLISTS_PATH + "/#", MATCH_TASKLIST_ID);
        uriMatcher.addURI(getAuthority(getContext()), TASKS_PATH, MATCH_TASKS);
        uriMatcher.addURI(getAuthority(getContext()), TASKS_PATH + "/#", MATCH_TASK_ID);
        uriMatcher.addURI(getAuthority(getContext()), TASKS_SYNC_PATH, MATCH_TASKS_SYNC);
        uriMatcher.addURI(getAuthority(getContext()), TASKS_SYNC_PATH + "/#", MATCH_TASKS_SYNC_ID);
        uriMatcher.addURI(getAuthority(getContext()), TASK_LISTS_SYNC_PATH, MATCH_TASK_LISTS_SYNC);
        uriMatcher.addURI(getAuthority(getContext()), TASK_LISTS_SYNC_PATH + "/#", MATCH_TASK_LISTS_SYNC_ID);

    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MATCH_TASKLISTS:
                return "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.tasklists";
            case MATCH_TASKLIST_ID:
                return "vnd.android.cursor.item/vnd.ru.elvoro.organizer.tasklist";
            case MATCH_TASKS:
                return "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.tasks";
            case MATCH_TASK_ID:
                return "vnd.android.cursor.item/vnd.ru.elvoro.organizer.task";
            case MATCH_TASKS_SYNC:
                return "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.tasks_for_sync_adapter";
            case MATCH_TASK_LISTS_SYNC:
                return "vnd.android.cursor.dir/vnd.ru.elvoro.organizer.task_lists_for_sync_adapter";
            case MATCH_TASKS_SYNC_ID:
                return "vnd.android.cursor.item/vnd.ru.elvoro.organizer.task_for_sync_adapter";
            case MATCH_TASK_LISTS_SYNC_ID:
                return "vnd.android.cursor.item/vnd.ru.elvoro.organizer.task_list_for_sync_adapter";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Returns silently when no account is stored. Otherwise it asks for a sync of the stored
     * account as type "com.google" under this provider's authority, with extras naming the entity,
     * the operation and the row id.
     */
    public final void requestSync(String entityType, String operationType, long id) {
        final String accountName = PreferenceHelper.getAccount();
        if (accountName == null) {
            return;
        }
        Account account = new Account(accountName, "com.google");

        Bundle settingsBundle = new Bundle();
        settingsBundle.putString("entity_type", entityType);
        settingsBundle.putString("operation_type", operationType);
        settingsBundle.putLong("id", id);

        ContentResolver.requestSync(
                account,
                getAuthority(getContext()),
                settingsBundle);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        boolean useIsGoogleTask = false;
        String table, entityType;

        // Only list URIs are accepted, and id URIs throw. Plain task inserts set was_updated true
        // and request a sync. Sync task inserts set it false and request none. Task-list inserts
        // never touch was_updated.
        switch (uriMatcher.match(uri)) {
            case MATCH_TASKS:
                // This writes into the caller's ContentValues object, so the caller sees the added
                // key after the call.
                values.put("was_updated", true);
                result = getTasksUri(getContext());
                table = "tasks";
                entityType = "task";
                useIsGoogleTask = true;
                break;
            case MATCH_TASKS_SYNC:
                values.put("was_updated", false);
                result = getTasksUri(getContext());
                table = "tasks";
                entityType = "task";
                break;
            case MATCH_TASKLISTS:
                result = getTasklistsUri(getContext());
                table = "tasklists";
                entityType = "tasklist";
                useIsGoogleTask = true;
                break;
            case MATCH_TASK_LISTS_SYNC:
                result = getTasklistsUri(getContext());
                table = "tasklists";
                entityType = "tasklist";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();

        long rowId = writeDb.insert(table, "", values);

        // If record is added successfully
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(result, rowId);

            // Only the new row's URI is notified. Cursors on the list URI still hear it, because
            // cursor notification URIs also cover descendants.
            getContext().getContentResolver().notifyChange(rowUri, null, false);
            OnTaskAlertReceiver.cancelAndScheduleNext(getContext());

            if (useIsGoogleTask) {
                requestSync(entityType, "insert", rowId);
            }
            return rowUri;
        }
        // SQLiteDatabase.insert returns -1 on failure, so every failed insert ends in this
        // exception.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        // URI patterns are registered before the database helper is created. Returning true
        // reports a successful start.
        registerUris();
        dbHelper = new OrganizerOpenHelper(getContext());
        return true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor;
        // Only plain URIs can be queried. Sync-path URIs throw IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case MATCH_TASKLISTS:
                queryBuilder.setTables("tasklists");
                break;
            case MATCH_TASKS:
                queryBuilder.setTables("tasks");
                break;
            case MATCH_TASK_ID:
                queryBuilder.setTables("tasks");
                // SQLiteQueryBuilder joins this clause with the caller's selection using AND, so
                // the id always restricts the result.
                queryBuilder.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                break;
            case MATCH_TASKLIST_ID:
                queryBuilder.setTables("tasklists");
                queryBuilder.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is tied to the requested URI, so notifyChange calls from the write methods
        // reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        String entityType;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The id is parsed before matching. List URIs get -1 and then fail in the switch below,
        // and a non-numeric segment throws NumberFormatException.
        final long rowId = uri.getPathSegments().size() > 1 ? Long.parseLong(uri.getPathSegments().get(1)) : -1;

        boolean useIsGoogleTask = false;

        switch (uriMatcher.match(uri)) {
            case MATCH_TASKLIST_ID:
            case MATCH_TASK_LISTS_SYNC_ID:
                // The WHERE clause is the _id test plus the caller's selection in parentheses when
                // one is given. For example, tasklists/3 with "title = ?" becomes "_id = 3 AND
                // (title = ?)".
                count = db.update("tasklists", values,
                        "_id = " + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                useIsGoogleTask = uriMatcher.match(uri) != MATCH_TASK_LISTS_SYNC_ID;
                entityType = "tasklist";
                break;
            case MATCH_TASK_ID:
            case MATCH_TASKS_SYNC_ID:
                // Plain-path updates set was_updated true and sync-path updates set it false. The
                // flag is written in the same update as the caller's values.
                values.put("was_updated", uriMatcher.match(uri) != MATCH_TASKS_SYNC_ID);
                count = db.update("tasks", values,
                        "_id = " + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                useIsGoogleTask = uriMatcher.match(uri) != MATCH_TASKS_SYNC_ID;
                entityType = "task";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified and alerts rescheduled even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null, false);
        OnTaskAlertReceiver.cancelAndScheduleNext(getContext());

        if (useIsGoogleTask) {
            // The sync request carries the id taken from the URI, not anything read back from the
            // database.
            requestSync(entityType, "update", rowId);
        }

        return count;
    }
}
