/*
 * Stand-in for Android's contacts provider (com.android.contacts), which Robolectric lacks: a
 * ContentProvider over SQLite with the tables, columns and URIs the sync writes and reads.
 * Register it with Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStandIn extends ContentProvider {

    static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, ENTITY = 3, DATA = 4, DATA_ROW = 5, GROUPS = 6, STATUS_UPDATES = 7;

    static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", ENTITY);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        matcher.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        matcher.addURI(ContactsContract.AUTHORITY, "status_updates", STATUS_UPDATES);
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                // There are no deleted, dirty or version columns, so nothing marks changed rows
                // the way Android's contacts provider does.
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceid TEXT, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + dataColumns
                        + ", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.account_type, raw_contacts.account_name"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                // The real RawContacts.Entity directory also returns the data1 to data15 columns
                // and the raw contact's own columns, but this view gives only data_id,
                // raw_contact_id and mimetype.
                db.execSQL("CREATE VIEW entity_view AS SELECT _id AS data_id, raw_contact_id, mimetype FROM data");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, title TEXT, notes TEXT, group_visible INTEGER, should_sync INTEGER)");
                // one status update a data row: a newer one replaces it
                db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, status TEXT, status_res_package TEXT, status_label TEXT, status_icon INTEGER, status_ts INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS: case RAW_CONTACT: return "raw_contacts";
            case ENTITY: return "entity_view";
            case DATA: return "data_view";
            case DATA_ROW: return "data";
            case GROUPS: return "groups";
            case STATUS_UPDATES: return "status_updates";
            default: throw new IllegalArgumentException("not served: " + uri);
        }
    }

    /** Narrows the selection to the row or raw contact that the URI names. */
    static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        String row = match == ENTITY ? "raw_contact_id=?" : match == RAW_CONTACT || match == DATA_ROW ? "_id=?" : null;
        if (row == null) {
            return selection;
        }
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match != ENTITY && match != RAW_CONTACT && match != DATA_ROW) {
            return selectionArgs;
        }
        String id = uri.getPathSegments().get(1);
        if (selectionArgs == null) {
            return new String[] { id };
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = matcher.match(uri) == DATA ? "data" : table(uri);
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(matcher.match(uri) == DATA ? "data" : table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        // Here the raw contact and its data rows are removed at once, whereas Android's contacts
        // provider only marks it deleted unless the URI carries caller_is_syncadapter=true.
        if (table.equals("raw_contacts")) {
            db.delete("data", "raw_contact_id=?", new String[] { uri.getLastPathSegment() });
        }
        return db.delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, unlike Android's contacts provider, which returns a
        // directory or item type for each.
        return null;
    }
}
