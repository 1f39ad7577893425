/*
 * Reads every stored scheduled notification after a restart and keeps those whose scheduled date,
 * converted by NetcoreUtils.dateToMillis, is later than now. Each one kept is enqueued again with
 * fromBoot set.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.notification.services.SMTAlarmService
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.utils.NetcoreUtils
import java.lang.ref.WeakReference

/**
 * Android drops every alarm when the device restarts: on BOOT_COMPLETED this sets the alarm again
 * for each stored scheduled notification still ahead. A past one has been shown already.
 */
class SMTBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // now is read once, so every item is compared against the same moment. An item with no
        // scheduled date is dropped, and a null list does nothing.
        val now = System.currentTimeMillis()
        DatabaseManager.getInstance(WeakReference(context)).getScheduledNotifications()
            ?.filter { item -> item.content.scheduledDate?.let { NetcoreUtils.dateToMillis(it) > now } == true }
            ?.forEach { SMTAlarmService.enqueue(context, it.content, it.payload, true) }
    }
}
