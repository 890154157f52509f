/*
 * Stand-in for Android's contacts provider (content://com.android.contacts), as far as the
 * birthday and contact code reads it: raw contacts (each its own contact), data rows of any
 * MIME type (names, birthday and other events with START_DATE/TYPE/LABEL, photos), the
 * Data view with CONTACT_ID, DISPLAY_NAME, LOOKUP_KEY and PHOTO_ID, and contacts by id or
 * lookup key with their "photo" and "data" directories; the email rows (data/emails) and their
 * filter (".../filter/<text>": a name word or the address begins with the text), which the chips
 * library's suggestions and look-ups query, and the directory list, which holds the default
 * directory (these contacts) alone. Columns carry the
 * android.provider.ContactsContract names; a structured name sets the contact's display name (and
 * DISPLAY_NAME_SOURCE) and a photo row its PHOTO_ID, as the platform's aggregation does. Rows are
 * written by inserts only (the host seeds them; the app only reads).
 */
package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

public class ContactsProvider extends SqlProvider {

    public ContactsProvider() {
        super(ContactsContract.AUTHORITY_URI,
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                        + " display_name_source INTEGER DEFAULT 0, photo_id INTEGER)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                        + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
                "CREATE VIEW view_contacts AS SELECT contacts.*, CASE WHEN photo_id IS NULL THEN NULL"
                        + " ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_uri,"
                        + " CASE WHEN photo_id IS NULL THEN NULL"
                        + " ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_thumb_uri"
                        + " FROM contacts",
                "CREATE TABLE directories (_id INTEGER PRIMARY KEY, accountName TEXT, accountType TEXT,"
                        + " displayName TEXT, packageName TEXT, typeResourceId INTEGER)",
                "INSERT INTO directories (_id) VALUES (" + Directory.DEFAULT + ")",
                "CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, display_name_source, lookup,"
                        + " photo_id, photo_uri, photo_thumb_uri FROM data"
                        + " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN view_contacts ON raw_contacts.contact_id = view_contacts._id");
    }

    /**
     * data/emails[/filter/<text>], directories, data[/#], raw_contacts[/#], contacts[/#],
     * contacts/lookup/key[/#], each contact form optionally followed by "photo" (its photo row) or "data"
     * (its data rows).
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 1 && path.get(0).equals("data") && path.get(1).equals("emails")) {
            // A word of the name or the address (data1) begins with the filter text, case aside.
            String filter = path.size() > 3 ? "(' ' || display_name || ' ' || data1) LIKE '% ' || ? || '%'"
                    : null;
            return select("view_data", projection, "mimetype=?", Email.CONTENT_ITEM_TYPE, where(filter, selection),
                    args(filter, filter == null ? null : path.get(3), selectionArgs), sortOrder);
        }
        switch (path.isEmpty() ? "" : path.get(0)) {
            case "directories":
                return select("directories", projection, null, null, selection, selectionArgs, sortOrder);
            case "data":
            case "raw_contacts":
                String id = rowId(uri);
                return select(path.get(0).equals("data") ? "view_data" : "raw_contacts", projection,
                        id == null ? null : "_id=?", id, selection, selectionArgs, sortOrder);
            case "contacts":
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int next = 1;
        String contactId = null;
        if (path.size() > 2 && path.get(1).equals("lookup")) {
            Long byKey = firstLong("SELECT _id FROM contacts WHERE lookup=?", path.get(2));
            next = path.size() > 3 && path.get(3).matches("\\d+") ? 4 : 3;
            contactId = byKey != null ? byKey.toString() : next == 4 ? path.get(3) : "-1";
        } else if (path.size() > 1) {
            contactId = String.valueOf(Long.parseLong(path.get(1)));
            next = 2;
        }
        String directory = path.size() > next ? path.get(next) : "";
        switch (directory) {
            case "":
                return select("view_contacts", projection, contactId == null ? null : "_id=?", contactId, selection,
                        selectionArgs, sortOrder);
            case ContactsContract.Contacts.Photo.CONTENT_DIRECTORY:
                return select("view_data", projection, "_id = photo_id AND contact_id=?", contactId, selection,
                        selectionArgs, sortOrder);
            case ContactsContract.Contacts.Data.CONTENT_DIRECTORY:
                return select("view_data", projection, "contact_id=?", contactId, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** raw_contacts (a new contact comes with each) and data. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        String table = path.size() == 1 ? path.get(0) : "";
        ContentValues row = new ContentValues(values);
        if (table.equals("raw_contacts")) {
            long contactId = db.insertOrThrow("contacts", ContactsContract.Contacts.LOOKUP_KEY, new ContentValues());
            ContentValues key = new ContentValues();
            key.put(ContactsContract.Contacts.LOOKUP_KEY, "host-" + contactId);
            db.update("contacts", key, "_id=?", new String[]{String.valueOf(contactId)});
            row.put(RawContacts.CONTACT_ID, contactId);
        } else if (!table.equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = insertRow(table, row);
        String contactOfRow = "(SELECT contact_id FROM raw_contacts WHERE _id=?)";
        String mimeType = row.getAsString(Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
            db.execSQL("UPDATE contacts SET display_name=?, display_name_source=? WHERE _id=" + contactOfRow,
                    new Object[]{row.getAsString(StructuredName.DISPLAY_NAME), DisplayNameSources.STRUCTURED_NAME,
                            row.getAsLong(Data.RAW_CONTACT_ID)});
        else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType))
            db.execSQL("UPDATE contacts SET photo_id=? WHERE _id=" + contactOfRow,
                    new Object[]{id, row.getAsLong(Data.RAW_CONTACT_ID)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not write contacts: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not write contacts: " + uri);
    }
}
