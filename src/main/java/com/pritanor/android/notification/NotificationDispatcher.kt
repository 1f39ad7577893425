package com.pritanor.android.notification

import android.content.Context

/**
 * Turns a payload into a shown notification.
 */
class NotificationDispatcher(private val displayer: NotificationDisplayer) {

    /** A payload that is not JSON is dropped. */
    fun showNotification(context: Context, payload: String, source: Int) {
        val model = NotificationStore().parse(payload, source) ?: return
        displayer.display(context, model)
    }
}
