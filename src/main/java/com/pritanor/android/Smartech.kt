/*
 * Lazily created singleton, built with double-checked locking, that holds the single listener the
 * app registers.
 */
package com.pritanor.android

import android.content.Context
import com.pritanor.android.listeners.SMTNotificationListener
import java.lang.ref.WeakReference

/**
 * The app's handle on the SDK.
 */
class Smartech private constructor(private val contextRef: WeakReference<Context>) {

    private var notificationListener: SMTNotificationListener? = null

    companion object {
        @Volatile
        private var instance: Smartech? = null

        /**
         * Only the first call's context reference is kept; later calls return the existing
         * instance and ignore their argument.
         */
        fun getInstance(contextRef: WeakReference<Context>): Smartech {
            return instance ?: synchronized(Smartech::class.java) {
                instance ?: Smartech(contextRef).also { instance = it }
            }
        }
    }

    /** Receives the payloads the SDK takes in while is_notification_listener_enabled is 1. */
    fun setNotificationListener(listener: SMTNotificationListener?) {
        // Only one listener is held: a new one replaces the old, and null removes it.
        notificationListener = listener
    }

    fun getNotificationListener(): SMTNotificationListener? = notificationListener
}
