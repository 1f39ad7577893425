/*
 * Parses a payload string into a NotificationModel and keeps the raw string on it. The class is
 * open so that PayloadParser can reuse parse while it stores scheduled payloads.
 */
package com.pritanor.android.notification

import com.pritanor.android.logger.Logger
import com.pritanor.android.notification.model.NotificationModel
import org.json.JSONObject

/**
 * Reads a payload's JSON into its model.
 */
open class NotificationStore {

    /**
     * @param source where the payload came from (1, 3 or 10)
     * @return the model with the payload kept on it, or null when the payload is not JSON
     */
    fun parse(payload: String, source: Int): NotificationModel? {
        return try {
            NotificationModel(JSONObject(payload), source).also { it.payload = payload }
        } catch (e: Exception) {
            // Any exception, from the JSON text or from building the model, is logged under the
            // class name and turns into null, so callers just skip the payload.
            Logger.error(NotificationStore::class.java.simpleName, e.message.toString())
            null
        }
    }
}
