/*
 * Parses the inbox answer eagerly in the constructor into InboxMessage values, keeping each
 * payload as its JSON text.
 */
package com.pritanor.android.api.models

import org.json.JSONObject

/**
 * The inbox answer: {"messages": [{"trid", "type", "status", "publishedDate" (epoch ms),
 * "payload" (the notification's JSON)}]}.
 */
class InboxResponse(json: JSONObject) : ApiResponse(true) {

    /**
     * One inbox item. type tells where it came from (e.g. "push"), not its template.
     */
    class InboxMessage(val notificationId: String, val type: String, val status: String, val publishedDate: Long, val payload: String)

    /**
     * A missing "messages" array gives null, not an empty list. A missing trid or payload throws
     * during construction, which RequestExecutor turns into a null response.
     */
    val messages: List<InboxMessage>? = json.optJSONArray("messages")?.let { list ->
        (0 until list.length()).map { i ->
            val item = list.getJSONObject(i)
            InboxMessage(
                item.getString("trid"), item.optString("type"), item.optString("status", "sent"),
                item.optLong("publishedDate", System.currentTimeMillis()), item.getJSONObject("payload").toString()
            )
        }
    }
}
