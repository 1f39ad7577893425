/*
 * Listener for one inbox fetch; UI work in success or failure must be moved to the main thread by
 * the app.
 */
package com.pritanor.android.listeners

import com.pritanor.android.notification.model.NotificationModel

/**
 * Told how an inbox fetch goes. Success and failure come on the SDK's network thread.
 */
interface SMTInboxCallback {
    fun onInboxProgress()

    fun onInboxSuccess(messages: List<NotificationModel>)

    fun onInboxFail()
}
