/*
 * Stores push notifications in a SQLite table keyed by tr_id, with the raw payload, a source code,
 * an insert time in milliseconds, tray and click flags, a notification id, schedule date, status
 * and ttl text, a collapse key and a published time. The constructor fixes the table and column
 * names, createTable builds the table, and upgradeTable adds later columns to tables from older
 * schema versions. Insert and update methods write rows through the DatabaseHelper. Query methods
 * turn stored payloads back into notification models with PayloadParser or NotificationStore and
 * copy the stored notification id onto each one. Apart from the constructor and createTable, the
 * methods catch their own errors and return false, 0 or null, or do nothing.
 */
package com.pritanor.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.pritanor.android.logger.Logger;
import com.pritanor.android.notification.NotificationItem;
import com.pritanor.android.notification.NotificationStore;
import com.pritanor.android.notification.PayloadParser;
import com.pritanor.android.notification.model.NotificationModel;
import com.pritanor.android.utils.NetcoreUtils;
import com.pritanor.android.utils.push.trid.TridParser;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Passes the helper to DbTable and also keeps it, because every query below reads the database
 * through dbHelper.
 */
public final class NotificationTable extends DbTable {
    private final String tableName;

    private final DatabaseHelper dbHelper;

    private final String tag;

    /**
     * Column names are held in fields so each SQL string is built from the same names; isDismissed
     * and isClicked appear only as literals, in the create statement and in isNotificationClicked.
     */
    private final String trIdColumn;

    private final String payloadColumn;

    private final String sourceColumn;

    private final String isDisplayedOnTrayColumn;

    private final String timeColumn;

    private final String notifIdColumn;

    private final String scheduledDateColumn;

    private final String scheduleStatusColumn;

    private final String ttlColumn;

    private final String collapseColumn;

    private final String publishedDateColumn;

    /**
     * Only assigns names and the log tag; no database work happens until createTable or a query
     * runs.
     */
    public NotificationTable(@NonNull DatabaseHelper wrapper) {
        super(wrapper);
        this.dbHelper = wrapper;

        this.tag = NotificationTable.class.getSimpleName();

        trIdColumn = "tr_id";
        payloadColumn = "payload";
        sourceColumn = "source";
        isDisplayedOnTrayColumn = "isDisplayedOnTray";
        timeColumn = "time";
        notifIdColumn = "notif_id";
        scheduledDateColumn = "scheduled_date";
        scheduleStatusColumn = "schedule_status";
        ttlColumn = "ttl";
        collapseColumn = "collapse";
        publishedDateColumn = "published_date";

        tableName = "pushNotification";
    }

    private SQLiteStatement getCreateTableStatement() {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getNotificationTableCreateStatement");
        SQLiteDatabase database = dbHelper.getDatabase();
        // Returns null when the helper has no open database, and createTable then does nothing;
        // because of IF NOT EXISTS, a repeated call leaves an existing table untouched. SQLite
        // gives the columns typed LONG numeric affinity.
        return database != null ? database.compileStatement("CREATE TABLE IF NOT EXISTS " + tableName + " ( " + trIdColumn + " TEXT PRIMARY KEY, " + payloadColumn + " TEXT NOT NULL, " + sourceColumn + " TEXT NOT NULL, isDismissed INTEGER NOT NULL DEFAULT 0, isClicked INTEGER NOT NULL DEFAULT 0, " + isDisplayedOnTrayColumn + " INTEGER NOT NULL DEFAULT 0, " + timeColumn + " LONG NOT NULL, " + notifIdColumn + " INTEGER NOT NULL DEFAULT 0, " + scheduledDateColumn + " TEXT, " + scheduleStatusColumn + " TEXT," + ttlColumn + " TEXT, " + collapseColumn + " TEXT, " + publishedDateColumn + " LONG  ) ") : null;
    }

    public void createTable() {
        SQLiteStatement stmt = getCreateTableStatement();

        // The statement is closed right after it runs, since it is compiled anew on each call and
        // never reused.
        if (stmt != null) {
            stmt.execute();
            stmt.close();
        }
    }

    public void upgradeTable(int oldVersion, int newVersion) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "upgradeTable");

        // The version checks are cumulative: upgrading from version 1 runs both blocks and adds
        // five columns, while upgrading from version 2 runs only the second block.
        if (oldVersion < 2) {
            try {
                SQLiteStatement stmt = null;
                SQLiteDatabase database = dbHelper.getDatabase();
                if (database != null) {
                    stmt = database.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + scheduledDateColumn + " TEXT;");
                }
                // All ALTERs in a block share one try, so if one fails, for example because the
                // column already exists, the rest of that block are skipped while the next version
                // block still runs.
                if (stmt != null) {
                    stmt.execute();
                }

                stmt = null;
                database = dbHelper.getDatabase();
                if (database != null) {
                    stmt = database.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + scheduleStatusColumn + " TEXT;");
                }
                if (stmt != null) {
                    stmt.execute();
                }

                stmt = null;
                database = dbHelper.getDatabase();
                if (database != null) {
                    stmt = database.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + ttlColumn + " TEXT;");
                }
                if (stmt != null) {
                    stmt.execute();
                }
            } catch (Exception e) {
                logger.error(tag, String.valueOf(e.getMessage()));

                logger.debug(tag, "upgradeTable older version < 2 exception " + e.getMessage());
            }
        }

        // Adds the collapse key and published-time columns that getUpdatedPn, getNotifierId and
        // the collapse-key update depend on; in this block failures are only logged as errors.
        if (oldVersion < 3) {
            try {
                SQLiteStatement stmt = null;
                SQLiteDatabase database = dbHelper.getDatabase();
                if (database != null) {
                    stmt = database.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + collapseColumn + " TEXT;");
                }
                if (stmt != null) {
                    stmt.execute();
                }

                stmt = null;
                database = dbHelper.getDatabase();
                if (database != null) {
                    stmt = database.compileStatement("ALTER TABLE " + tableName + " ADD COLUMN " + publishedDateColumn + " LONG;");
                }
                if (stmt != null) {
                    stmt.execute();
                }
            } catch (Exception e) {
                logger.error(tag, String.valueOf(e.getMessage()));
            }
        }

    }

    /**
     * The bound is inclusive and is compared with the insert time stored by the insert methods, so
     * passing now minus 86400000 removes every row stored at least a day ago.
     */
    public void deleteNotificationsOlderThan(long time) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "deleteNotifications()");
        try {
            int result = dbHelper.delete(tableName, " " + timeColumn + " <= ? ", new String[]{String.valueOf(time)});
            logger.debug(tag, "deleteNotifications() result " + result);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Writes empty strings into the schedule columns, so these rows never match the 's' status
     * used by the scheduled queries; collapse and published_date stay NULL, and notif_id takes its
     * default 0.
     */
    public void insertNotification(@NonNull String trid, @NonNull String payload, int source) {
        try {
            Logger logger = Logger.INSTANCE;
            logger.debug(tag, "insertNotification()");
            ContentValues values = new ContentValues();
            values.put(trIdColumn, trid);
            values.put(payloadColumn, payload);
            values.put(sourceColumn, source);
            values.put(timeColumn, System.currentTimeMillis());
            values.put(isDisplayedOnTrayColumn, 1);
            values.put(scheduledDateColumn, "");
            values.put(scheduleStatusColumn, "");
            values.put(ttlColumn, "");

            // tr_id is the primary key, so a second insert with the same tr_id conflicts with the
            // existing row, and the logged result reflects however the helper handles that.
            long result = dbHelper.insert(tableName, null, values);
            logger.debug(tag, "insertNotification() result " + result);
            logger.info("SMTNotificationTable", "Value: " + result);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Unlike insertNotification, fills the schedule, ttl, collapse key (taken from the push id),
     * published time and notification id from the parsed model.
     */
    public void insertSmtNotification(@NonNull String trid, @NonNull String payload, int source, @NonNull NotificationModel smtNotificationData) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "insertNotification()");
        try {
            ContentValues values = new ContentValues();
            values.put(trIdColumn, trid);
            values.put(payloadColumn, payload);
            values.put(sourceColumn, source);
            values.put(timeColumn, System.currentTimeMillis());
            values.put(isDisplayedOnTrayColumn, 1);
            values.put(scheduledDateColumn, smtNotificationData.getScheduledDate());
            values.put(scheduleStatusColumn, smtNotificationData.getScheduleStatus());
            values.put(ttlColumn, smtNotificationData.getTtl());
            values.put(collapseColumn, smtNotificationData.getPushId());
            String publishedDate = smtNotificationData.getPublishedDate();
            // A null published date throws here, the catch below swallows it, and no row is
            // inserted at all.
            Objects.requireNonNull(publishedDate);
            values.put(publishedDateColumn, NetcoreUtils.INSTANCE.dateToMillis(publishedDate));
            values.put(notifIdColumn, smtNotificationData.getNotifId());

            long result = dbHelper.insert(tableName, null, values);
            logger.debug(tag, "insertNotification() 182 result " + result);
            logger.verbose("ROW INSERTED ", String.valueOf(result));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Matches by exact tr_id. Because tr_id is the primary key, at most one row changes, and a
     * logged result of 0 means no row had that id.
     */
    public void updateSchedulePnDateAndTtl(String trid, String scheduledDate, String scheduledPNStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put(scheduledDateColumn, scheduledDate);
            values.put(scheduleStatusColumn, scheduledPNStatus);
            values.put(ttlColumn, scheduledDate);

            int result = dbHelper.update(tableName, values, trIdColumn + " = ?", new String[]{trid});
            Logger logger = Logger.INSTANCE;
            logger.debug(tag, "updateSchedulePNDateAndTTL() result " + result);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * columnName is written as given, so it must name an existing integer column such as
     * isClicked, isDismissed or isDisplayedOnTray; true is stored as 1 and false as 0.
     */
    public void updateNotificationFlag(@NonNull String trid, @NonNull String columnName, boolean value) {
        try {
            Logger logger = Logger.INSTANCE;
            logger.debug(tag, "updateNotification()");
            ContentValues values = new ContentValues();
            values.put(columnName, value ? 1 : 0);
            int result = dbHelper.update(tableName, values, " " + trIdColumn + " = ? ", new String[]{trid});
            logger.debug(tag, "updateNotification() result " + result);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Checks two things: first a source-specific lookup on a derived id, then an exact match on
     * the full tr_id, so either check finding a row gives true.
     */
    public boolean hasNotification(@NonNull String trId, int source) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "findNotificationById()");
        Cursor cursor = null;
        try {
            switch (source) {
                case 1:
                case 3:
                    // For sources 1 and 3, only ids starting with AR or IR are reduced by
                    // TridParser.extractTrid and looked up exactly; other ids go straight to the
                    // full-id lookup below.
                    if (trId.startsWith("AR") || trId.startsWith("IR")) {
                        if (isTridPresent(TridParser.extractTrid(trId), false)) {
                            return true;
                        }
                    }
                    break;
                case 10:
                    // For source 10, the parsed pair's flag gates a substring (LIKE) lookup on its
                    // second part; when the flag is false, only the full-id check remains.
                    Pair<Boolean, String> isTridWithCmp = TridParser.parseTridPair(trId);
                    if (isTridWithCmp.first && isTridPresent(isTridWithCmp.second, true)) {
                        return true;
                    }
                    break;
            }

            // Reached both for other source values and when the source-specific check finds
            // nothing; with no database the cursor stays null and the result is false.
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                cursor = database.query(tableName, null, " " + trIdColumn + " = ? ", new String[]{trId}, null, null, null, null);
            }
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * With isCmpTid the id only has to appear somewhere inside a stored tr_id; otherwise it must
     * equal one exactly. Both return false when there is no database or the query fails.
     */
    public boolean isTridPresent(@NonNull String trId, boolean isCmpTid) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "isTridPresent()");
        Cursor cursor = null;
        try {
            SQLiteDatabase database = null;
            if (isCmpTid) {
                database = dbHelper.getDatabase();
                if (database != null) {
                    // The id is bound as a parameter wrapped in %, so "abc" matches stored ids
                    // such as "xabcy" as well as "abc" itself.
                    cursor = database.query(tableName, null, " " + trIdColumn + " LIKE ? ", new String[]{"%" + trId + "%"}, null, null, null, null);
                }
            } else {
                database = dbHelper.getDatabase();
                if (database != null) {
                    cursor = database.query(tableName, null, " " + trIdColumn + " = ? ", new String[]{trId}, null, null, null, null);
                }
            }

            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Sets notif_id on the row with this exact tr_id; getNotifierId, getScheduledNotifications and
     * the other readers later copy this value onto parsed models.
     */
    public void updateNotificationId(@NonNull String trid, int notifId) {

        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "updateNotificationId()");
        try {
            logger.debug(tag, "updateNotificationId()");
            ContentValues values = new ContentValues();
            values.put(notifIdColumn, notifId);

            int result = dbHelper.update(tableName, values, " " + trIdColumn + " = ? ", new String[]{trid});
            logger.debug(tag, "updateNotificationId() result " + result);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Marks every other row with the same collapse key with status "c" and leaves the row for trid
     * itself unchanged. Rows marked "c" then no longer match the 's' filter of the scheduled
     * queries.
     */
    public void updateSchedulePnByCollapseKey(@NonNull String trid, @NonNull String collapse) {
        try {
            Logger logger = Logger.INSTANCE;
            logger.debug(tag, "updateSchedulePNByCollapseKey");
            ContentValues values = new ContentValues();
            values.put(scheduleStatusColumn, "c");

            int result = dbHelper.update(tableName, values, trIdColumn + " <> ? and " + collapseColumn + " = ?", new String[]{trid, collapse});
            logger.debug(tag, "updateSchedulePNByCollapseKey result " + result);
            logger.verbose("UPDATED_QUERY", String.valueOf(result));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, when no row matches or an error occurs; it returns an empty
     * list only when rows match but none of their payloads parse.
     */
    public ArrayList<NotificationItem> getScheduledNotificationsExcept(@NonNull String currentTRID, String collapse) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getScheduledNotificationWithNotCurrentTRID");
        ArrayList<NotificationItem> arrayList = new ArrayList<>();
        PayloadParser parser = new PayloadParser();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                // LIKE 's' has no wildcard, so it matches the single letter s, and SQLite's LIKE
                // ignores ASCII case, so S matches too. String.valueOf turns a null collapse into
                // the text "null", which is then compared literally.
                cursor = database.query(tableName, null, " " + scheduleStatusColumn + "  like 's' and " + trIdColumn + " <> ? and " + collapseColumn + " = ? ", new String[]{currentTRID, String.valueOf(collapse)}, null, null, null, null);
            }
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            while (cursor.moveToNext()) {
                String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                int source = cursor.getInt(cursor.getColumnIndex(sourceColumn));
                // Each row is parsed with its own stored source, and rows whose payload parses to
                // null are dropped instead of failing the whole list.
                NotificationModel notificationModel = parser.parse(payload, source);
                if (notificationModel != null)
                    notificationModel.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                if (notificationModel != null) {
                    NotificationItem item = new NotificationItem(payload, notificationModel);
                    arrayList.add(item);
                }
            }
            return arrayList;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same row-to-item conversion as getScheduledNotificationsExcept, but over every row with
     * status 's' regardless of id or collapse key; it also returns null when nothing matches.
     */
    public ArrayList<NotificationItem> getScheduledNotifications() {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getScheduledNotification()");
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                cursor = database.query(tableName, null, " " + scheduleStatusColumn + "  like 's' ", null, null, null, null, null);
            }
            ArrayList<NotificationItem> arrayList = new ArrayList<>();
            PayloadParser parser = new PayloadParser();
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            while (cursor.moveToNext()) {
                String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                int source = cursor.getInt(cursor.getColumnIndex(sourceColumn));
                NotificationModel notificationModel = parser.parse(payload, source);
                if (notificationModel != null)
                    notificationModel.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                if (notificationModel != null) {
                    NotificationItem item = new NotificationItem(payload, notificationModel);
                    arrayList.add(item);
                }
            }
            return arrayList;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Writing tr_id back with its own value leaves the key unchanged, so only schedule_status
     * actually changes on the matched row.
     */
    public void updateScheduledPnStatus(@NonNull String trid, @NonNull String scheduledPNStatus) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "updateScheduledPNStatus()");
        try {
            ContentValues values = new ContentValues();
            values.put(trIdColumn, trid);
            values.put(scheduleStatusColumn, scheduledPNStatus);
            int result = dbHelper.update(tableName, values, trIdColumn + " = ?", new String[]{trid});
            logger.debug(tag, "updateScheduledPNStatus() result " + result);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns the model for the row with this exact tr_id, or null when there is no such row, the
     * payload does not parse, or reading fails.
     */
    public NotificationModel getNotificationById(@NonNull String trId) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getNotificationById()");
        NotificationModel notificationModel = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                cursor = database.query(tableName, null, " " + trIdColumn + " = ? ", new String[]{trId}, null, null, null, null);
            }

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                String tempSource = cursor.getString(cursor.getColumnIndex(sourceColumn));
                int source = 1;
                // Stored sources 1, 3 and 10 pass through, and any other number falls back to 1;
                // for example, a stored 7 is parsed as source 1. A non-numeric value throws and
                // ends in the null return.
                switch (Integer.parseInt(tempSource)) {
                    case 1:
                        source = 1;
                        break;
                    case 3:
                        source = 3;
                        break;
                    case 10:
                        source = 10;
                        break;
                }
                String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                NotificationStore notificationStore = new NotificationStore();
                // The raw payload is attached to the model as well as the notification id, which
                // getScheduledNotifications does not do for its models.
                notificationModel = notificationStore.parse(payload, source);
                if (notificationModel != null) {
                    notificationModel.setPayload(payload);
                }
                if (notificationModel != null)
                    notificationModel.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));
                return notificationModel;
            }
            return null;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * True only when the row exists and its isClicked value parses to exactly 1; a missing row, a
     * missing database and any error all give false.
     */
    public boolean isNotificationClicked(@NonNull String trId) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getNotificationClickedStatus()");
        boolean isClickedStatus = false;

        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                cursor = database.query(tableName, null, " " + trIdColumn + " = ? ", new String[]{trId}, null, null, null, null);
            }

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                String isClickedFlag = cursor.getString(cursor.getColumnIndex("isClicked"));
                // The flag is read as a string and parsed; updateNotificationFlag stores 1 or 0
                // here, and the column default is 0.
                if (Integer.parseInt(isClickedFlag) == 1) {
                    isClickedStatus = true;
                }
                return isClickedStatus;
            }
            return false;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up by collapse key rather than tr_id, so several rows can match; the id comes from the
     * first row the query returns, in no set order, and 0 means no match or an error.
     */
    public int getNotifierId(@NonNull String collapseKey) {
        int notifId = 0;
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getNotifierIdByCollapseKey");

        logger.debug(tag, "getNotifierIdByCollapseKey");

        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                cursor = database.query(tableName, null, " " + collapseColumn + " = ? ", new String[]{collapseKey}, null, null, null, null);
            }

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                notifId = cursor.getInt(cursor.getColumnIndex(notifIdColumn));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifId;
    }

    /**
     * Reads the row id of the matched row, or 0 when there is no row or an error occurs.
     */
    public int getRowIdByTrid(@NonNull String trId) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getRowIdByTrid()");

        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                // Selects SQLite's implicit rowid, which exists here because the table is an
                // ordinary rowid table; it is a different value from the text tr_id key.
                cursor = database.query(tableName, new String[]{"rowid"}, " " + trIdColumn + " = ? ", new String[]{trId}, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } catch (Throwable th) {
            th.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns one model per collapse key group, or null when nothing matches or an error occurs;
     * models whose payload fails to parse are left out.
     */
    public ArrayList<NotificationModel> getUpdatedPn(@NonNull String mStrCollapse) {
        Logger logger = Logger.INSTANCE;
        logger.debug(tag, "getUpdatedPN");
        ArrayList<NotificationModel> modelList;

        Cursor cursor = null;
        try {

            SQLiteDatabase database = dbHelper.getDatabase();
            if (database != null) {
                // The comma-separated input becomes individual bound parameters, one "?" per key,
                // so quotes in the input never reach the SQL text. For example, "'k1','k2'"
                // produces IN (?,?) with k1 and k2 bound.
                String[] collapseKeys = splitCollapseKeys(mStrCollapse);
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < collapseKeys.length; i++) {
                    if (i > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                }
                // Groups matching rows by collapse key so each key yields one row, and orders the
                // groups by their largest published time, ascending.
                cursor = database.query(tableName, null, " " + collapseColumn + " IN (" + placeholders + ") ", collapseKeys, collapseColumn, null, "MAX(" + publishedDateColumn + ")", null);
            }

            if (cursor != null && cursor.getCount() > 0) {

                modelList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String tempSource = cursor.getString(cursor.getColumnIndex(sourceColumn));
                    int source = Integer.parseInt(tempSource);
                    // Source 1 stays 1, and every other stored value, including 10, is parsed as
                    // 3; for example, a stored "10" reaches NotificationStore as 3.
                    switch (source) {
                        case 1:
                            source = 1;
                            break;

                        default:
                            source = 3;
                            break;
                    }
                    String payload = cursor.getString(cursor.getColumnIndex(payloadColumn));
                    NotificationStore notificationStore = new NotificationStore();
                    NotificationModel notificationModel = notificationStore.parse(payload, source);
                    if (notificationModel != null)
                        notificationModel.setPayload(payload);
                    logger.verbose("PAYLOAD ", payload);
                    if (notificationModel != null)
                        notificationModel.setNotifId(cursor.getInt(cursor.getColumnIndex(notifIdColumn)));

                    if (notificationModel != null) {
                        modelList.add(notificationModel);
                    }
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return modelList;
    }

    /**
     * Splits a comma list into keys. Single quotes wrap a key and a doubled quote inside them
     * stands for one quote, while unquoted whitespace is dropped. For example, "'a''b', c d,,''"
     * yields a'b, cd and an empty key: the doubled comma adds nothing, but the quoted empty string
     * counts.
     */
    private static String[] splitCollapseKeys(String list) {
        ArrayList<String> keys = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean pending = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quoted) {
                if (c == '\'') {
                    // Inside quotes, a doubled quote appends one quote and skips its partner. Any
                    // other quote ends the quoted part, and if no closing quote follows, the rest
                    // of the input, commas included, belongs to the current key.
                    if (i + 1 < list.length() && list.charAt(i + 1) == '\'') {
                        current.append('\'');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    current.append(c);
                }
            } else if (c == '\'') {
                quoted = true;
                pending = true;
            } else if (c == ',') {
                // pending records whether the current field saw a quote or a visible character, so
                // empty unquoted fields between commas are skipped while an explicit '' still
                // produces an empty key.
                if (pending) {
                    keys.add(current.toString());
                }
                current.setLength(0);
                pending = false;
            } else if (!Character.isWhitespace(c)) {
                current.append(c);
                pending = true;
            }
        }
        // Adds the last field, which has no trailing comma; input with no fields at all, such as
        // "" or " , ", yields an empty array.
        if (pending) {
            keys.add(current.toString());
        }
        return keys.toArray(new String[0]);
    }
}
