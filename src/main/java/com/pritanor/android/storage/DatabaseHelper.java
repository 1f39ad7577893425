/*
 * Opens the SDK's SQLite database and gives the table classes one way to reach it. onCreate and
 * onUpgrade hold the connection they receive while they build or migrate the inbox and
 * notification tables, and getDatabase() hands that connection back to the tables during those
 * callbacks. Outside them getDatabase() opens the writable database. The insert, update, delete
 * and rawQuery wrappers turn a failed open into -1, 0, 0 or null instead of an exception.
 */
package com.pritanor.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritanor.android.logger.Logger;

/**
 * Opens the SDK's database. Version 3: the notification table gained its schedule columns in 2 and
 * its collapse and published-date columns in 3.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "smt_sdk.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers, which
     * are passed on to NotificationTable.upgradeTable.
     */
    private static final int VERSION = 3;

    private final String tag = DatabaseHelper.class.getSimpleName();

    /**
     * The database being created or upgraded. The tables ask getDatabase() for it from inside
     * onCreate and onUpgrade, where getWritableDatabase() would recurse.
     */
    private volatile SQLiteDatabase opening;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        opening = db;
        try {
            new AppInboxTable(this).createInboxTable();
            new NotificationTable(this).createTable();
        } finally {
            // Cleared in finally, so even when table creation throws, later getDatabase() calls
            // open the database normally rather than returning a connection from a callback that
            // has ended.
            opening = null;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        opening = db;
        try {
            new AppInboxTable(this).createInboxTable();
            // Both tables use the same connection here, but only the notification table receives
            // the version pair.
            new NotificationTable(this).upgradeTable(oldVersion, newVersion);
        } finally {
            opening = null;
        }
    }

    /**
     * Null when the database cannot be opened.
     */
    public SQLiteDatabase getDatabase() {
        SQLiteDatabase db = opening;
        if (db != null) {
            return db;
        }
        try {
            // The first open may itself run onCreate or onUpgrade. Any exception is logged and
            // reported as null.
            return getWritableDatabase();
        } catch (Exception e) {
            // String.valueOf keeps a null message from failing the log call; it logs the text
            // "null".
            Logger.INSTANCE.error(tag, String.valueOf(e.getMessage()));
            return null;
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        // -1 matches SQLiteDatabase.insert's own failure value, so callers check one result for
        // both an unopened database and a rejected row.
        return db == null ? -1 : db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        return db == null ? 0 : db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getDatabase();
        return db == null ? 0 : db.delete(table, whereClause, whereArgs);
    }

    public Cursor rawQuery(String query, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase();
        return db == null ? null : db.rawQuery(query, selectionArgs);
    }
}
