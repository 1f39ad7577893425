/*
 * Base for table classes, holding the DatabaseHelper and exposing whole-table deletion and raw
 * queries through it.
 */
package com.pritanor.android.storage;

import android.database.Cursor;

public abstract class DbTable {
    private final DatabaseHelper dbHelper;

    public DbTable(DatabaseHelper dbWrapper) {
        this.dbHelper = dbWrapper;
    }

    /**
     * Passing null as the where clause deletes every row of the named table.
     */
    public final void clearTable(String tableName) {
        this.dbHelper.delete(tableName, null, null);
    }

    /**
     * Runs the SQL without bind arguments. The caller owns the returned cursor and must close it.
     */
    public final Cursor rawQuery(String query) {
        return this.dbHelper.rawQuery(query, null);
    }
}
