/*
 * Parses the PushAmp answer in the constructor, keeping each notification payload as JSON text.
 */
package com.pritanor.android.api.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * The PushAmp answer: {"pushAmp": {"enabled", "interval" (minutes), "notifications": [payload],
 * "scheduledNotifications": [payload]}}, each payload a notification's JSON.
 */
class SMTPushAmpResponse(json: JSONObject) : ApiResponse(true) {

    /**
     * Absent fields default to enabled and to a 15-minute interval.
     */
    class PushAmpData(json: JSONObject) {
        private val enabled = json.optBoolean("enabled", true)
        private val interval = json.optInt("interval", 15)
        private val notifications = payloads(json.optJSONArray("notifications"))
        private val scheduledNotifications = payloads(json.optJSONArray("scheduledNotifications"))

        fun isEnabled(): Boolean = enabled

        fun getInterval(): Int = interval

        fun getNotifications(): ArrayList<String> = notifications

        fun getScheduledNotifications(): ArrayList<String> = scheduledNotifications

        override fun toString(): String = "enabled=$enabled interval=$interval notifications=${notifications.size} scheduled=${scheduledNotifications.size}"

        /**
         * A missing array yields an empty list, and the !! is reached only when the count came
         * from a non-null list. An element that is not an object throws during parsing.
         */
        private fun payloads(list: JSONArray?): ArrayList<String> =
            ArrayList((0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it).toString() })
    }

    /**
     * With no "pushAmp" object the data stays null, so callers must check for it.
     */
    private val pushAmpData: PushAmpData? = json.optJSONObject("pushAmp")?.let { PushAmpData(it) }

    fun getPushAmpData(): PushAmpData? = pushAmpData
}
