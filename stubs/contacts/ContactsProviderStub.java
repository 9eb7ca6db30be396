/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host here,
 * Robolectric, does not have. Tests register it. It keeps contacts and their phone numbers in an
 * in-memory SQLite database and answers queries on .../contacts and .../data/phones with the
 * projection, selection, arguments and order it is given; insert adds a contact or a number.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ContactsProviderStub extends ContentProvider {

    private static final String CONTACTS = "(select *, exists(select 1 from phones where contact_id = raw._id)"
            + " as has_phone_number from raw)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw (_id integer primary key autoincrement, lookup text, display_name text)");
        db.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer, data1 text)");
        return true;
    }

    private static boolean isPhones(Uri uri) {
        return "phones".equals(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(isPhones(uri) ? "phones" : CONTACTS);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(isPhones(uri) ? "phones" : "raw", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
