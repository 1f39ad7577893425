/*
 * Reads the payload from the notification_data extra, ignoring a broadcast without one, and shows
 * it through a new NotificationDispatcher. source_type defaults to 1 when absent.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired by the alarm SMTAlarmService sets: shows the scheduled notification.
 */
class SMTScheduledPNReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val payload = intent.getStringExtra("notification_data") ?: return
        NotificationDispatcher(NotificationDisplayer()).showNotification(context, payload, intent.getIntExtra("source_type", 1))
    }
}
