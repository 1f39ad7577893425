/*
 * Takes a batch of scheduled payloads and, for each, parses it through the inherited parse, gives
 * it an Android id, writes it to the database and enqueues its alarm with SMTAlarmService.
 */
package com.pritanor.android.notification

import android.content.Context
import com.pritanor.android.notification.services.SMTAlarmService
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.utils.NetcoreUtils
import java.lang.ref.WeakReference

/**
 * Stores scheduled payloads and sets their alarms.
 */
class PayloadParser : NotificationStore() {

    /**
     * Each payload is stored with schedule status "s" and handed to [SMTAlarmService], in list
     * order. A payload with a collapse key takes the notification id already stored for that key, so
     * it replaces that notification and its alarm; any other gets a new id.
     */
    fun parsePayloads(context: Context, payloads: List<String>, source: Int, fromBoot: Boolean) {
        val dbManager = DatabaseManager.getInstance(WeakReference(context))
        for (payload in payloads) {
            // A payload that is not JSON, or that has no trid, is skipped without stopping the
            // rest of the list.
            val model = parse(payload, source) ?: continue
            val trid = model.notificationId ?: continue
            model.scheduleStatus = "s"
            // A stored id of 0 or below counts as none. Example: a collapse key stored with id 7
            // gives notifId 7; with no key, or with id 0, a new request code is drawn.
            model.notifId = model.pushId?.let { dbManager.getNotifierId(it) }?.takeIf { it > 0 } ?: NetcoreUtils.nextRequestCode()
            dbManager.insertMediaNotification(trid, payload, source, model)
            SMTAlarmService.enqueue(context, model, payload, fromBoot)
        }
    }
}
