/*
 * Keeps SDK entries as text rows in one SQLite table, entries(id, value), which is created at
 * schema version 1 and has an empty upgrade step. Entries come in through add, through
 * applyChanges (each Build2 in list order) or through applyJson (each object's JSON text), and all
 * of them end in insertEntry, one insert per entry. Inserts made between open() and release() with
 * no commit() in between are rolled back when the transaction ends.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's SQLite storage: an append-only table of entries.
 * open() begins a transaction on it; commit() marks it successful and release() ends it.
 */
class DatabaseHelper extends SQLiteOpenHelper implements StorageHolder, EntryStore, ConfigChanges {
    static final String tag = DatabaseHelper.class.getSimpleName();
    volatile boolean openingDatabase;

    DatabaseHelper(Context context) {
        // The database file is named after the fully qualified class name, with the default cursor
        // factory and version 1.
        super(context, DatabaseHelper.class.getName(), null, 1);
    }

    /** Opens the database ahead of use, on the main thread. */
    void prepare() {
        TaskThread.post(new ScheduleDbTask(this));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public DatabaseHelper getStorage() {
        return this;
    }

    /**
     * Returns this as ConfigChanges, so the caller's commit and release reach the same transaction
     * on the same helper.
     */
    ConfigChanges open() {
        getWritableDatabase().beginTransaction();
        return this;
    }

    @Override
    public void commit() {
        getWritableDatabase().setTransactionSuccessful();
    }

    @Override
    public void release() {
        getWritableDatabase().endTransaction();
    }

    /** Nothing in the SDK keeps single values here. */
    @Override
    public void setValue(String key, String json) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeValue(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void applyChanges(List<Build2> diff) {
        for (Build2 entry : diff) {
            add(entry);
        }
    }

    @Override
    public void applyJson(List<JSONObject> diff) {
        for (JSONObject json : diff) {
            insertEntry(json.toString());
        }
    }

    @Override
    public void add(Build2 entry) {
        // String.valueOf stores the entry's toString text, or the four letters null for a null
        // entry instead of throwing.
        insertEntry(String.valueOf(entry));
    }

    private void insertEntry(String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // SQLiteDatabase.insert reports a failure as a row id of -1 rather than an exception.
        getWritableDatabase().insert("entries", null, values);
    }
}
