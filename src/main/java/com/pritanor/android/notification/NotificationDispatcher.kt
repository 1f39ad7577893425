/*
 * Parses a payload with NotificationStore, looks up the Android id already stored for its
 * transaction id through DatabaseManager, and passes the model to the NotificationDisplayer given
 * at construction.
 */
package com.pritanor.android.notification

import android.content.Context
import com.pritanor.android.storage.DatabaseManager
import java.lang.ref.WeakReference

/**
 * Turns a payload into a shown notification.
 */
class NotificationDispatcher(private val displayer: NotificationDisplayer) {

    /**
     * A payload that is not JSON is dropped. A stored notification keeps the id stored with it, so
     * showing it again (or a scheduled one sharing a collapse key) replaces the one shown.
     */
    fun showNotification(context: Context, payload: String, source: Int) {
        val model = NotificationStore().parse(payload, source) ?: return
        // With no stored row the id becomes 0, which the displayer's plain path reads as the sign
        // to draw and store a new id.
        model.notificationId?.let { trid ->
            model.notifId = DatabaseManager.getInstance(WeakReference(context)).getNotificationById(trid)?.notifId ?: 0
        }
        displayer.display(context, model)
    }
}
