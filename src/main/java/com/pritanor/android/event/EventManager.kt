/*
 * Builds event JSON objects that all carry an eventId and a timestamp. Each is wrapped in a
 * one-element array and posted through the shared ApiClient, so events go out in call order on its
 * single thread. No result is reported back to the caller.
 */
package com.pritanor.android.event

import android.content.Context
import com.pritanor.android.api.ApiClient
import com.pritanor.android.api.HttpMethod
import com.pritanor.android.api.SdkConfig
import com.pritanor.android.api.models.ApiRequest
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.preferences.PreferenceStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends notification events to the backend (POST app/v1/events on SMT_BASE_URL, a one-element
 * JSON array), off the caller's thread. Every event has an "eventId": 1 delivered, 2 carousel
 * click, 13 action click, 14 dismissed.
 */
class EventManager private constructor(private val context: Context) {

    companion object {
        const val delivered = 1
        const val carouselClick = 2
        const val actionClick = 13
        const val dismissed = 14

        @Volatile
        private var instance: EventManager? = null

        fun getInstance(context: Context): EventManager {
            return instance ?: synchronized(EventManager::class.java) {
                // The application context is stored instead of the caller's, so the singleton
                // never holds on to an activity.
                instance ?: EventManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * A click on a carousel. eventType is the notification's source type and position the index of
     * the item on screen; nothing is sent when logEnabled is false.
     */
    fun trackEvent(trid: String, eventType: Int, url: String, position: Int, data: HashMap<String, String>, logEnabled: Boolean) {
        // This check applies only to trackEvent; the other track methods always send.
        if (!logEnabled) return
        // The fixed eventId 2 sits beside the caller's eventType. For example, data {"k":"v"} is
        // sent under "data" next to trid, url and position.
        send(event(carouselClick).put("trid", trid).put("eventType", eventType).put("url", url)
            .put("position", position).put("data", JSONObject(data as Map<*, *>)))
    }

    fun track(id: String?, payload: String?, eventId: Int) {
        // org.json's put with a null value removes the key, so a null id or payload is left out of
        // the event.
        send(event(eventId).put("trid", id).put("payload", payload))
    }

    /** The audio notification was dismissed. */
    fun trackClick(campaignId: String?, pushId: String?, campaignType: String?, playbackType: Int) {
        // Sends eventId 14 (dismissed), whatever the method's name suggests.
        send(audioEvent(dismissed, campaignId, pushId, campaignType, playbackType))
    }

    /** The audio notification was clicked outside its buttons. */
    fun trackAction(campaignId: String?, pushId: String?, label: String, campaignType: String?, customData: HashMap<String, String>, playbackType: Int) {
        // Sends eventId 13, with the label and the custom data under "data".
        send(audioEvent(actionClick, campaignId, pushId, campaignType, playbackType)
            .put("label", label).put("data", JSONObject(customData as Map<*, *>)))
    }

    /** The notification reached the device. */
    fun recordNotificationEvent(trid: String?, payload: String?, source: Int, model: NotificationModel) {
        send(event(delivered).put("trid", trid).put("payload", payload).put("source", source)
            .put("campaignId", model.campaignId))
    }

    private fun audioEvent(eventId: Int, campaignId: String?, pushId: String?, campaignType: String?, playbackType: Int) =
        event(eventId).put("campaignId", campaignId).put("pushId", pushId).put("campaignType", campaignType)
            .put("playbackType", playbackType)

    /**
     * time is the device clock in epoch milliseconds when the event is built; the actual send may
     * come later, since ApiClient queues.
     */
    private fun event(eventId: Int) = JSONObject().put("eventId", eventId).put("time", System.currentTimeMillis())

    private fun send(event: JSONObject) {
        val request = ApiRequest.Builder()
            .setHttpMethod(HttpMethod.POST)
            .setBaseUrl(PreferenceStore.getInstance(context, null).getString("SMT_BASE_URL"))
            .setRequestPath("app/v1/events?" + EventParamsBuilder(context).buildQuery())
            .setRequestType(ApiRequest.RequestType.EVENTS)
            .setBody(JSONArray().put(event))
            .build()
        // No callback is set, so the outcome of each send, success or failure, is discarded.
        ApiClient.getClient(SdkConfig.getConfig()).execute(request)
    }
}
