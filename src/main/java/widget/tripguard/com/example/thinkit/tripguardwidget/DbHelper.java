/*
 * Stores chosen contacts in one SQLite table, contacts, with an auto-increment id, name, phone and
 * an enable flag that defaults to 1. Every read and write runs under one static lock, so calls
 * from different DbHelper instances and threads are serialized. getAllCotacts returns every row,
 * getAllCotactForSMS returns only rows with enable = 1, and updateEnable switches that flag by id.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    private static final String FOLLOWING = "FOLLOWING";
    /**
     * Static, so the lock is shared across all helper instances rather than held per helper.
     */
    private static final Object lock = new Object();
    /**
     * onUpgrade does nothing, so raising this number leaves an existing table as it is.
     */
    private static final int DATABASE_VERSION = 7;

    public DbHelper(Context context) {
        super(context, "TRIP_GUARD", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes 0 to 3 that the read methods use.
        db.execSQL(
                "create table contacts " +
                        "(id integer primary key autoincrement, name text, phone text, enable default 1)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean insertContact(String name, String phone) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            contentValues.put("phone", phone);

            db.insert("contacts", null, contentValues);
            // Always returns true; the row id that insert gives back is not read.
            return true;
        }
    }

    public List<ContactRecord> getAllCotacts() {
        synchronized (lock) {
            List<ContactRecord> contactRecordList = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("select * from contacts", null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Reads columns by position as id, name, phone, enable, matching the create
                // statement. An empty table gives an empty list, since the cursor is already after
                // the last row.
                contactRecordList.add(new ContactRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
                cursor.moveToNext();
            }

            cursor.close();
            db.close();
            return contactRecordList;
        }
    }

    public List<ContactRecord> getAllCotactForSMS() {
        synchronized (lock) {
            List<ContactRecord> contactRecordList = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            // New rows get enable 1 by default, so they are included here until updateEnable
            // changes the flag.
            Cursor cursor = db.rawQuery("select * from contacts where enable = 1 ", null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                contactRecordList.add(new ContactRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
                cursor.moveToNext();
            }

            cursor.close();
            db.close();
            return contactRecordList;
        }
    }

    public void updateEnable(int id, int enable) {
        synchronized (lock) {
            SQLiteDatabase db = this.getReadableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("enable", enable);

            db.update("contacts", contentValues, "id = ?",
                    new String[]{String.valueOf(id)});

            db.close();
        }
    }

    public Integer deleteContact(Integer id) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Returns the number of rows removed, which is 0 when no row has that id.
            return db.delete("contacts",
                    "id = ? ",
                    new String[]{Integer.toString(id)});
        }
    }
}
