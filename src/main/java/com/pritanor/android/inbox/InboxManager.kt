/*
 * Fetches inbox messages from a server, stores them locally and reports the outcome to one
 * caller-supplied callback. fetchInbox records the callback and inbox type, builds a POST request
 * with a query-string path, a JSON body and a base URL, and passes it to ApiClient with this
 * object as the ApiCallback. onSuccess or onFailure then runs. On success, a non-empty message
 * list replaces the stored inbox before the callback gets the stored messages of the recorded
 * type. The callback and type are shared fields, so a second fetch started before the first
 * completes replaces the pending callback.
 */
package com.pritanor.android.inbox

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.api.ApiCallback
import com.pritanor.android.api.ApiClient
import com.pritanor.android.api.HttpMethod
import com.pritanor.android.api.SdkConfig
import com.pritanor.android.api.models.ApiRequest
import com.pritanor.android.api.models.ApiResponse
import com.pritanor.android.api.models.InboxResponse
import com.pritanor.android.event.EventManager
import com.pritanor.android.event.EventParamsBuilder
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.logger.Logger
import com.pritanor.android.network.FileStore
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.storage.InboxConstants
import java.lang.ref.WeakReference
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class InboxManager private constructor(private val contextRef: WeakReference<Context>) :
    ApiCallback {

    /**
     * Callback of the pending fetch; it is nulled after success or failure, so each fetch notifies
     * it at most once.
     */
    private var callback: SMTInboxCallback? = null
    private val tag: String = InboxManager::class.java.simpleName
    // inbox type used when reading messages back after a fetch
    private var inboxType = 2

    companion object {

        /**
         * Volatile so the unsynchronized first read in getInstance sees a fully published
         * instance.
         */
        @Volatile
        private var instance: InboxManager? = null

        /**
         * Double-checked locking: the context reference from the first call is kept for the
         * process, and references passed on later calls are ignored.
         */
        fun getInstance(contextReference: WeakReference<Context>): InboxManager {
            return instance ?: synchronized(InboxManager::class.java) {
                instance ?: createInstance(contextReference).also {
                    instance = it
                }
            }
        }

        private fun createInstance(contextReference: WeakReference<Context>): InboxManager {
            return InboxManager(contextReference)
        }

    }

    override fun onSuccess(response: ApiResponse) {
        // The response is stored first so that getInbox reads the freshly inserted messages rather
        // than the previous ones.
        processInboxResponse(response)
        callback?.onInboxSuccess(DatabaseManager.getInstance(contextRef).getInbox(inboxType))
        callback = null
        inboxType = 2
    }

    override fun onFailure(response: ApiResponse) {
        callback?.onInboxFail()
        callback = null
    }

    /**
     *
     * @param callback callback to call once inbox data is loaded
     * @param inboxType type of inbox messages to return once loaded
     */

    fun fetchInbox(callback: SMTInboxCallback?, inboxType: Int) {
        // Both fields are set before execute so they are already in place when onSuccess or
        // onFailure runs.
        this.callback = callback
        this.inboxType = inboxType
        val builder = ApiRequest.Builder()
        builder.setHttpMethod(HttpMethod.POST)
        builder.setRequestPath(buildInboxPath())
        builder.setRequestType(ApiRequest.RequestType.INBOX_API)
        builder.setCallback(this)
        builder.setBody(buildRequestBody())
        builder.setBaseUrl(getBaseUrl())
        this.callback?.onInboxProgress()
        ApiClient.getClient(SdkConfig.getConfig()).execute(builder.build())
        Logger.debug(tag, "INBOX API called 1")
    }

    /**
     * The cast assumes an INBOX_API request always yields an InboxResponse. A null or empty
     * message list leaves the stored messages and files untouched, so an empty reply never wipes
     * the inbox.
     */
    private fun processInboxResponse(response: ApiResponse?) {
        val inboxResponse = response as InboxResponse
        inboxResponse.messages?.run {
            if (this.isNotEmpty()) {
                // Clearing before inserting makes the store hold exactly the latest non-empty
                // list.
                DatabaseManager.getInstance(contextRef).clearAll()
                FileStore.deleteOldFiles(contextRef)
                inboxResponse.messages?.let {
                    it.forEach { message ->
                        DatabaseManager.getInstance(contextRef).insert(message)
                        // Only push-type messages record a delivered event, and only while the
                        // context is still reachable.
                        if (message.type == InboxConstants.pushType.value()) {
                            contextRef.get()?.let { context ->
                                EventManager.getInstance(context).track(
                                    message.notificationId, null, EventManager.delivered
                                )
                            }
                        }
                    }
                    // Runs once, after every message has been inserted.
                    notifyInboxRefresh()
                }
            }
        }
    }

    private fun notifyInboxRefresh() {
        contextRef.get()?.let {
            // The broadcast is sent only when the stored flag equals 1.
            if (PreferenceStore.getInstance(it, null).getInt("is_auto_fetch_location_inbox") == 1) {
                val refreshIntent = Intent("com.smartech.EVENT_INBOX_REFRESH")
                LocalBroadcastManager.getInstance(it).sendBroadcast(refreshIntent)
            }
        }
    }

    /**
     * If the query builder returns "a=1&b=2", the path is "app/v1/inbox?a=1&b=2"; with no context
     * it is "app/v1/inbox?".
     */
    private fun buildInboxPath(): String {
        val params = StringBuilder()

        contextRef.get()?.let {
            EventParamsBuilder(it).buildQuery().also {
                params.append(it)
            }
        }
        return "app/v1/inbox?${params}"
    }

    /**
     * The stored base URL is used whenever the context is reachable; the literal applies only
     * after it has been collected.
     */
    private fun getBaseUrl(): String {
        contextRef.get()?.let {
            return PreferenceStore.getInstance(it.applicationContext, null)
                .getString("SMT_BASE_URL")
        }
        return "https://mock-api.example/nearBygeofences"
    }

    /**
     * Produces a one-element array holding an object with appid, os and identity. Requires a
     * reachable context, because the !! throws if it has been collected.
     */
    private fun buildRequestBody(): JSONArray {
        val requestBody: MutableMap<String, Any> = HashMap()
        val jsonArray = JSONArray()
        requestBody["appid"] = contextRef.get()!!.let {
            PreferenceStore.getInstance(it, null).getString("app_id")
        }
        requestBody["os"] = "android"
        requestBody["identity"] = contextRef.get()!!.let {
            PreferenceStore.getInstance(it, null).getString("smt_user_identity")
        }
        jsonArray.put(JSONObject(requestBody))
        return jsonArray
    }
}
