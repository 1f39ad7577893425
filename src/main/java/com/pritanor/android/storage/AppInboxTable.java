/*
 * Stores app inbox messages in the SQLite table appInbox. Each row is keyed by transaction id and
 * holds a status text, a published date and the raw payload. createInboxTable creates the table if
 * it is absent. Integer message types are read in two separate ways: getInboxMessageQuery maps
 * them to read filters, and getInboxStatus maps them to the status that gets written. Reads parse
 * each stored payload into a NotificationModel and copy the stored payload and status onto it. All
 * database access goes through the shared DatabaseHelper.
 */
package com.pritanor.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pritanor.android.logger.Logger;
import com.pritanor.android.notification.NotificationStore;
import com.pritanor.android.notification.model.NotificationModel;

import java.util.ArrayList;
import java.util.List;

public final class AppInboxTable extends DbTable {
    /**
     * The status texts stored in the status column and matched by the read filters.
     */
    private static final String CLICKED;
    private static final String DELIVERED;
    private static final String DISMISSED;
    /**
     * Gives access to the "sent" status text through an instance.
     */
    public static final InboxConstants INSTANCE = new InboxConstants();
    private static final String SENT = "sent";
    private static final String VIEWED;
    /**
     * Same helper passed to DbTable, so this class and its parent act on one database.
     */
    private final DatabaseHelper dbHelper;
    private final String payloadColumn;
    private final String publishedDateColumn;
    private final String statusColumn;
    private final String tableName;
    private final String tag;
    private final String trIdColumn;

    public static final class InboxConstants {
        private InboxConstants() {
        }

        public final String getSentStatus() {
            return AppInboxTable.getSent();
        }
    }

    static {
        DELIVERED = "delivered";
        VIEWED = "viewed";
        CLICKED = "clicked";
        DISMISSED = "dismissed";
    }

    public AppInboxTable(DatabaseHelper databaseHelper) {
        super(databaseHelper);
        this.dbHelper = databaseHelper;
        this.tag = AppInboxTable.class.getSimpleName();
        this.trIdColumn = "tr_id";
        this.statusColumn = "status";
        this.publishedDateColumn = "publishedDate";
        this.payloadColumn = "payload";
        this.tableName = "appInbox";
    }

    // Message types: 2 = not dismissed, 3 = clicked, 4 = neither clicked nor dismissed, other = all
    private final Cursor getInboxMessageQuery(int messageType) {
        // Type 2 excludes dismissed rows, 3 keeps only clicked rows, 4 excludes both clicked and
        // dismissed, and any other value returns every row. Every branch orders by publishedDate
        // newest first. If the helper has no database, control falls through to return null.
        Logger.INSTANCE.verbose(this.tag, "getInboxMessageQuery()");
        if (messageType != 2) {
            if (messageType != 3) {
                if (messageType == 4) {
                    SQLiteDatabase database = this.dbHelper.getDatabase();
                    // status is declared NOT NULL, so IS NOT acts here like a plain inequality.
                    String selection = ' ' + this.statusColumn + " IS NOT ?  AND " + this.statusColumn + " IS NOT ? ";
                    String orderBy = ' ' + this.publishedDateColumn + " DESC ";
                    if (database != null) {
                        return database.query(this.tableName, null, selection, new String[]{CLICKED, DISMISSED}, null, null, orderBy);
                    }
                } else {
                    SQLiteDatabase database = this.dbHelper.getDatabase();
                    String orderBy = ' ' + this.publishedDateColumn + " DESC ";
                    if (database != null) {
                        return database.query(this.tableName, null, null, null, null, null, orderBy);
                    }
                }
            } else {
                SQLiteDatabase database = this.dbHelper.getDatabase();
                String selection = ' ' + this.statusColumn + " = ? ";
                String orderBy = ' ' + this.publishedDateColumn + " DESC ";
                if (database != null) {
                    return database.query(this.tableName, null, selection, new String[]{CLICKED}, null, null, orderBy);
                }
            }
        } else {
            SQLiteDatabase database = this.dbHelper.getDatabase();
            String selection = ' ' + this.statusColumn + " IS NOT ? ";
            String orderBy = ' ' + this.publishedDateColumn + " DESC ";
            if (database != null) {
                return database.query(this.tableName, null, selection, new String[]{DISMISSED}, null, null, orderBy);
            }
        }
        // Reached only when the helper returned no database, and callers must handle null.
        return null;
    }

    /**
     * This mapping differs from the query mapping. 2 means viewed, 3 clicked, 4 dismissed, and 1
     * or any other value means delivered.
     */
    private final String getInboxStatus(int messageType) {
        Logger.INSTANCE.verbose(this.tag, "getInboxStatus()");
        if (messageType != 1) {
            if (messageType == 2) {
                return VIEWED;
            }
            if (messageType == 3) {
                return CLICKED;
            }
            if (messageType == 4) {
                return DISMISSED;
            }
        }
        return DELIVERED;
    }

    public static final String getSent() {
        return SENT;
    }

    public void onUpgrade(int oldVersion, int newVersion) {
    }

    /**
     * A missing cursor counts as 0. The cursor is closed once it has been counted.
     */
    public final int getInboxMessageCount(int messageType) {
        Logger.INSTANCE.verbose(this.tag, "getInboxMessageCount()");
        Cursor inboxMessageQuery = getInboxMessageQuery(messageType);
        if (inboxMessageQuery != null) {
            int count = inboxMessageQuery.getCount();
            inboxMessageQuery.close();
            return count;
        }
        return 0;
    }

    private final SQLiteStatement getAppInboxTableCreateStatement() {
        Logger.INSTANCE.verbose(this.tag, "getAppInboxTableCreateStatement()");
        SQLiteDatabase database = this.dbHelper.getDatabase();
        if (database != null) {
            // trId is the primary key, so inserting a duplicate id goes against this constraint.
            return database.compileStatement("CREATE TABLE IF NOT EXISTS " + this.tableName + " ( " + this.trIdColumn + " TEXT PRIMARY KEY, " + this.statusColumn + " TEXT NOT NULL, " + this.publishedDateColumn + " LONG NOT NULL, " + this.payloadColumn + " TEXT NOT NULL  ) ");
        }
        return null;
    }

    /**
     * Rewrites only the payload of the row whose tr_id equals the model's notification id. Any
     * exception is logged and swallowed.
     */
    public final void updateInboxMessagePayload(NotificationModel notificationModel) {
        Logger.INSTANCE.verbose(this.tag, "updateInboxMessagePayload()");
        try {
            Logger.INSTANCE.debug(this.tag, notificationModel.getNotificationId() + " updated payload " + notificationModel.getPayload());
            ContentValues contentValues = new ContentValues();
            contentValues.put(this.payloadColumn, notificationModel.getPayload());
            this.dbHelper.update(this.tableName, contentValues, this.trIdColumn + " = ?", new String[]{notificationModel.getNotificationId()});
        } catch (Exception e) {
            Logger.INSTANCE.error(this.tag, String.valueOf(e.getMessage()));
        }
    }

    /**
     * status must be non-null, since equals is called on it. An incoming "sent" is stored as
     * "delivered", so "sent" never reaches the table.
     */
    public final void insertInboxMessage(String notificationTransactionID, String payload, String status, long publishedDate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(this.trIdColumn, notificationTransactionID);
        contentValues.put(this.payloadColumn, payload);
        contentValues.put(this.publishedDateColumn, publishedDate);
        if (status.equals(SENT)) {
            status = DELIVERED;
        }
        contentValues.put(this.statusColumn, status);
        this.dbHelper.insert(this.tableName, null, contentValues);
    }

    /**
     * Returns true only when at least one row matched trId. A failed update is logged and reported
     * as false.
     */
    public final boolean updateInboxMessageStatus(String trId, int messageType) {
        Logger.INSTANCE.verbose(this.tag, "updateInboxMessageStatus()");
        String inboxStatus = getInboxStatus(messageType);
        ContentValues contentValues = new ContentValues();
        contentValues.put(this.statusColumn, inboxStatus);
        int updateCount = 0;
        try {
            updateCount = this.dbHelper.update(this.tableName, contentValues, " " + this.trIdColumn + " = ?", new String[]{trId});
            Logger.INSTANCE.error(this.tag, "updateInboxMessageStatus update count " + updateCount);
        } catch (Exception e) {
            Logger.INSTANCE.error(this.tag, String.valueOf(e.getMessage()));
        }
        return updateCount > 0;
    }

    /**
     * Always returns a list, empty when there is no cursor or no rows. The rows keep the query's
     * newest-first order.
     */
    public final List<NotificationModel> getInboxMessages(int messageType) {
        List<NotificationModel> messages = new ArrayList<>();
        Logger.INSTANCE.verbose(this.tag, "getInboxMessages()");
        Cursor inboxMessageQuery = getInboxMessageQuery(messageType);
        if (inboxMessageQuery != null && inboxMessageQuery.getCount() > 0 && inboxMessageQuery.moveToFirst()) {
            do {
                String payload = inboxMessageQuery.getString(inboxMessageQuery.getColumnIndex(this.payloadColumn));
                NotificationStore notificationStore = new NotificationStore();
                NotificationModel message = notificationStore.parse(payload, 3);
                // Payloads that fail to parse to a model are skipped rather than added as null.
                if (message != null) {
                    message.setPayload(payload);
                }
                if (message != null) {
                    message.setStatus(inboxMessageQuery.getString(inboxMessageQuery.getColumnIndex(this.statusColumn)));
                }
                if (message != null) {
                    messages.add(message);
                }
            } while (inboxMessageQuery.moveToNext());
        }
        // Closes the cursor on every path where it exists, including the zero-row case.
        if (inboxMessageQuery != null) {
            inboxMessageQuery.close();
        }
        return messages;
    }

    /**
     * Deletes every row but leaves the table itself in place.
     */
    public final void clearInboxTable() {
        Logger.INSTANCE.verbose(this.tag, "clearInboxTable()");
        this.dbHelper.delete(this.tableName, null, null);
    }

    /**
     * Nothing runs when no database is available. The compiled statement is closed after its one
     * execution.
     */
    public void createInboxTable() {
        SQLiteStatement appInboxTableCreateStatement = getAppInboxTableCreateStatement();
        if (appInboxTableCreateStatement != null) {
            appInboxTableCreateStatement.execute();
            appInboxTableCreateStatement.close();
        }
    }
}
