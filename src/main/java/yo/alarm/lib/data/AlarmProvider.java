/*
 * A content provider over one SQLite table of alarm instances. A UriMatcher tells the collection
 * URI from a single-instance URI. For a single instance, query, update and delete ignore the
 * caller's selection and match the row by the id parsed from the URI. The helper is made in
 * onCreate, and the table is created when the database is first opened.
 */
package yo.alarm.lib.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the alarm instances in a small SQLite database: content://yo.app.alarms/instances[/id].
 */
public final class AlarmProvider extends ContentProvider {
    private static final int INSTANCES = 1;
    private static final int INSTANCE_ID = 2;
    /**
     * NO_MATCH is the root code, so URIs that fit neither pattern give -1, and every method then
     * treats them like the collection URI.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AlarmInstance.AUTHORITY, "instances", INSTANCES);
        // # matches digits only, so a path like instances/abc is not taken as a single instance.
        MATCHER.addURI(AlarmInstance.AUTHORITY, "instances/#", INSTANCE_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, label TEXT, alarm_state INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Returning true reports that the provider loaded; SQLiteOpenHelper opens the database
        // only on the first getReadableDatabase or getWritableDatabase.
        return true;
    }

    private static String[] idArgs(Uri uri) {
        // The id is passed as the bound argument of "_id = ?" and is not written into the SQL
        // text.
        return new String[] {String.valueOf(ContentUris.parseId(uri))};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (MATCHER.match(uri) == INSTANCE_ID) {
            return db.query("instances", projection, "_id = ?", idArgs(uri), null, null, sortOrder);
        }
        return db.query("instances", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == INSTANCE_ID ? "vnd.android.cursor.item/alarm_instance" : "vnd.android.cursor.dir/alarm_instance";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert goes into instances whatever URI is given; SQLiteDatabase.insert gives -1
        // on failure, and that -1 then ends the returned URI.
        long id = helper.getWritableDatabase().insert("instances", null, values);
        return AlarmInstance.getUri(id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == INSTANCE_ID) {
            return helper.getWritableDatabase().delete("instances", "_id = ?", idArgs(uri));
        }
        return helper.getWritableDatabase().delete("instances", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == INSTANCE_ID) {
            return helper.getWritableDatabase().update("instances", values, "_id = ?", idArgs(uri));
        }
        return helper.getWritableDatabase().update("instances", values, selection, selectionArgs);
    }
}
