/*
 * Puts one DatabaseHelper and the two table classes behind a process-wide singleton, so every
 * caller shares one SQLite helper and its connection. The methods only forward to AppInboxTable or
 * NotificationTable. Some first turn a null trid into an empty string or 0. getInstance must first
 * be called while the weakly held context is still reachable; after the instance exists, the
 * context passed in is ignored.
 */
package com.pritanor.android.storage

import android.content.Context
import com.pritanor.android.api.models.InboxResponse
import com.pritanor.android.notification.NotificationItem
import com.pritanor.android.notification.model.NotificationModel
import java.lang.ref.WeakReference

/**
 * The SDK's one access point to its database: the inbox and the notification records.
 */
class DatabaseManager private constructor(context: Context) {

    private val helper = DatabaseHelper(context)
    private val inboxTable = AppInboxTable(helper)
    private val notificationTable = NotificationTable(helper)

    companion object {
        @Volatile
        private var instance: DatabaseManager? = null

        // Double-checked locking: the volatile read answers most calls without a lock, and the
        // second check inside synchronized keeps two threads from building two helpers. Only the
        // application context is kept, so an Activity passed in is not held. If the reference is
        // already cleared on the first call, !! throws.
        fun getInstance(contextRef: WeakReference<Context>): DatabaseManager {
            return instance ?: synchronized(DatabaseManager::class.java) {
                instance ?: DatabaseManager(contextRef.get()!!.applicationContext).also { instance = it }
            }
        }
    }

    fun getInbox(messageType: Int): List<NotificationModel> = inboxTable.getInboxMessages(messageType)

    fun clearAll() = inboxTable.clearInboxTable()

    fun insert(message: InboxResponse.InboxMessage) =
        inboxTable.insertInboxMessage(message.notificationId, message.payload, message.status, message.publishedDate)

    /**
     * A null trid never reaches the table and gives 0; a present trid gives whatever
     * getRowIdByTrid returns.
     */
    fun getNotificationRowId(trid: String?): Int = trid?.let { notificationTable.getRowIdByTrid(it) } ?: 0

    /**
     * A null trid is passed as the empty string, while collapse stays nullable for the table to
     * handle.
     */
    fun getNotifications(trid: String?, collapse: String?): ArrayList<NotificationItem>? =
        notificationTable.getScheduledNotificationsExcept(trid ?: "", collapse)

    fun getScheduledNotifications(): ArrayList<NotificationItem>? = notificationTable.getScheduledNotifications()

    fun updateNotificationStatus(trid: String?, collapse: String) =
        notificationTable.updateSchedulePnByCollapseKey(trid ?: "", collapse)

    fun insertNotification(trid: String, payload: String, source: Int) =
        notificationTable.insertNotification(trid, payload, source)

    fun insertMediaNotification(trid: String, payload: String, source: Int, model: NotificationModel) =
        notificationTable.insertSmtNotification(trid, payload, source, model)

    fun getMediaNotifications(collapseKeys: String): ArrayList<NotificationModel>? = notificationTable.getUpdatedPn(collapseKeys)

    fun isNotificationPresent(trid: String, source: Int): Boolean = notificationTable.hasNotification(trid, source)

    fun updateNotificationId(trid: String, notifId: Int) = notificationTable.updateNotificationId(trid, notifId)

    fun getNotifierId(collapseKey: String): Int = notificationTable.getNotifierId(collapseKey)

    fun getNotificationById(trid: String): NotificationModel? = notificationTable.getNotificationById(trid)
}
