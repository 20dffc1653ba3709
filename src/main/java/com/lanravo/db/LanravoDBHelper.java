/*
 * Opens the SDK's SQLite database through a single process-wide helper and can empty every table
 * in it. It does this either outright or only when the database file is already on disk.
 */
package com.lanravo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's local database, lanravo.db.
 */
public class LanravoDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "lanravo.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static LanravoDBHelper sInstance;

    private final Context mContext;

    private LanravoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static synchronized LanravoDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the helper never holds on to an activity;
            // because getInstance is synchronized, threads racing on first use get one instance.
            sInstance = new LanravoDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the rows of every table.
     */
    public void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (tables.moveToNext()) {
                // Table names come from the query, so tables added later are emptied without
                // changing this method.
                db.delete(tables.getString(0), null, null);
            }
        }
    }

    /**
     * Clears the database only when its file already exists, so none is created for it.
     */
    public void clearDBOnExists() {
        if (mContext.getDatabasePath(DATABASE_NAME).exists()) {
            clearDB();
        }
    }
}
