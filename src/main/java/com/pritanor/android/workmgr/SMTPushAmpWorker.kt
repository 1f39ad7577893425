package com.pritanor.android.workmgr

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pritanor.android.Smartech
import com.pritanor.android.event.EventManager
import com.pritanor.android.event.EventParamsBuilder
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.logger.Logger
import com.pritanor.android.notification.NotificationDispatcher
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.android.notification.NotificationStore
import com.pritanor.android.notification.PayloadParser
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.api.HttpMethod
import com.pritanor.android.api.RequestExecutor
import com.pritanor.android.api.models.ApiRequest
import com.pritanor.android.api.models.ApiResponse
import com.pritanor.android.api.models.SMTPushAmpResponse
import com.pritanor.android.utils.NetcoreUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Worker that fetches PushAmp notifications from the server and shows them.
 */
class SMTPushAmpWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val tag: String = SMTPushAmpWorker::class.java.simpleName

    /**
     * Fetches PushAmp response from the server.
     */
    private fun fetchPushAmpResponse(context: Context): ApiResponse? {
        val request = ApiRequest.Builder()
        val httpRequest = request.apply {
            setHttpMethod(HttpMethod.GET)
            setBaseUrl(
                PreferenceStore.getInstance(context, null).getString(
                    "SMT_BASE_URL_PUSHAMP"
                )
            )
            setRequestPath(buildRequestPath(context))
            setRequestType(ApiRequest.RequestType.PUSH_AMPLIFICATION)
        }.build()

        // The request type set above is PUSH_AMPLIFICATION, which handleResponse relies on when it
        // casts the response.
        return RequestExecutor(httpRequest).execute()
    }

    /**
     * Builds the request path for PushAmp API.
     */
    private fun buildRequestPath(context: Context): String {
        val preferenceStore = PreferenceStore.getInstance(context, null)
        // With no stored time this falls back to the current epoch time in seconds, e.g.
        // 1700000000123 ms gives "1700000000".
        val requestTimeString = preferenceStore.getStringOrDefault(
            "smt_pa_request_time",
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
        )
        val guid = PreferenceStore.getInstance(context, null).getString("smt_guid")
        val params = EventParamsBuilder(context)
        // The guid, request time and bundle id are added to the query after the common parameters.
        return "app/v1/pushamp?${params.buildQuery()}&guid=$guid&requestTime=$requestTimeString&osName=android&appBundleId=${params.getAppBundleId()}"
    }

    /**
     * Updates PushAmp status and processes the notification response.
     */
    private fun handleResponse(context: Context, response: ApiResponse) {
        val preferenceStore = PreferenceStore.getInstance(context, null)
        // The cast throws ClassCastException if the response is of any other type.
        val pushAmpResponse = response as SMTPushAmpResponse
        Logger.debug(tag, "PushAmp: ${pushAmpResponse.getPushAmpData()?.toString()}")

        // Cancel the worker when the server disables PushAmp
        if (pushAmpResponse.getPushAmpData()?.isEnabled() == false) {
            WorkManagerHelper.getInstance().cancelPushAmpWorker(context)
        }

        // Save the enabled flag and interval from server
        preferenceStore.setBoolean(
            "paEnabled",
            pushAmpResponse.getPushAmpData()?.isEnabled() ?: true
        )
        // Without PushAmp data the stored values fall back to enabled and an interval of 15.
        preferenceStore.setInt(
            "paInterval",
            pushAmpResponse.getPushAmpData()?.getInterval() ?: 15
        )

        // The request time advances only when both checks below pass, so after a skipped run the
        // next request still sends the earlier stored time.
        val notificationsEnabled = NetcoreUtils.areNotificationsEnabled(context)
        val optedIn = preferenceStore.getBoolean(
            "opt_in_out_pn",
            true
        )
        // Payloads go to the notification listener only when this value is 1.
        val isNLEnabled = preferenceStore.getInt(
            "is_notification_listener_enabled", 0
        )

        // Only proceed if notifications are enabled and PN is allowed
        if (notificationsEnabled && optedIn) {

            // Update last fetched time
            PreferenceStore.getInstance(context, null).setString(
                "smt_pa_request_time",
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
            )

            val notificationList: ArrayList<String>? = pushAmpResponse.getPushAmpData()?.getNotifications()

            if (!notificationList.isNullOrEmpty()) {
                showNotifications(
                    context,
                    notificationList,
                    isNLEnabled
                )
            }

            // Failures in the scheduled list are only logged, after the request time is saved and
            // the immediate notifications are shown.
            try {
                val scheduledList: ArrayList<String>? = pushAmpResponse.getPushAmpData()?.getScheduledNotifications()

                if (!scheduledList.isNullOrEmpty()) {

                    // To maintain the ordering of notification we need to sort it with timestamp value
                    Collections.sort(scheduledList, NotificationTimeComparator())
                    // The list is sorted in place, so payloads reach the parser in scheduled-time
                    // order.
                    PayloadParser().parsePayloads(context, scheduledList, 3, false)
                }
            } catch (ex: Exception) {
                Logger.error(tag, ex.message.toString())
            }
        }
    }

    /**
     * Shows the PushAmp notifications that have not been shown yet.
     */
    private fun showNotifications(context: Context, notificationList: ArrayList<String>, isNLEnabled: Int) {
        // Initialising the notification storage
        val store: NotificationStore = NotificationStore()
        val iterator = notificationList.iterator()

        // Initializing Database Manager
        val dbManager: DatabaseManager =
            DatabaseManager.getInstance(WeakReference(context))
        val collapseKeys: MutableSet<String?> = HashSet()


        while (iterator.hasNext()) {
            val pushAmpPayload = iterator.next()

            // Fetching PushAmp Notification Details
            val notificationModel: NotificationModel? =
                store.parse(pushAmpPayload, 3)

            // Payloads that fail to parse or have no notification id are skipped without being
            // stored or counted.
            if (notificationModel?.getNotificationId() != null) {

                // Verifying if notification has been already displayed or not
                val isPresent: Boolean = dbManager.isNotificationPresent(
                    notificationModel.getNotificationId(),
                    3
                )

                // The listener runs before the duplicate check, so it also receives payloads whose
                // notification is already stored.
                if (isNLEnabled == 1) {
                    Smartech
                        .getInstance(WeakReference(context))
                        .getNotificationListener()?.onNotificationReceived(
                            pushAmpPayload,
                            3
                        )
                }

                if (isPresent) {
                    continue
                }

                val media = notificationModel.getMediaUrl()
                val scheduledDate = notificationModel.getScheduledDate()

                // An empty media string is treated like no media, so that payload takes the plain
                // path and is shown at once.
                val mediaUrl: String? = if (media == null) {
                    null
                } else if (media.length == 0) {
                    null
                } else {
                    media
                }

                // Notifications with media are stored and shown together below
                if (mediaUrl != null && scheduledDate != null) {

                    // The local path is set before the insert, so the stored model carries it.
                    notificationModel.setMediaPath(NetcoreUtils.getMediaFilePath(context, mediaUrl))

                    // Performing DB entry
                    dbManager.insertMediaNotification(
                        notificationModel.getNotificationId(),
                        pushAmpPayload,
                        3,
                        notificationModel
                    )
                    // The set holds each collapse key once; only the latest stored payload of a key
                    // is shown.
                    collapseKeys.add(notificationModel.getPushId())
                } else {

                    dbManager.insertNotification(
                        notificationModel.getNotificationId(),
                        pushAmpPayload,
                        3
                    )
                    val notificationDispatcher: NotificationDispatcher =
                        NotificationDispatcher(NotificationDisplayer())
                    notificationDispatcher.showNotification(
                        context,
                        pushAmpPayload,
                        3
                    )
                }

                // Storing received status
                EventManager.getInstance(context).recordNotificationEvent(
                    notificationModel.getNotificationId(),
                    pushAmpPayload,
                    3,
                    notificationModel
                )
            }
        }

        // Media notifications are shown only after the loop, read back in one lookup by the
        // collected collapse keys.
        if (collapseKeys.size > 0) {
            val mediaNotifications =
                dbManager.getMediaNotifications(NetcoreUtils.formatIds(collapseKeys))

            if (mediaNotifications != null) {

                // Showing the stored notifications that have media
                for (storedModel in mediaNotifications) {
                    val notificationDispatcher: NotificationDispatcher =
                        NotificationDispatcher(NotificationDisplayer())

                    // This throws if a stored row has no payload.
                    val storedPayload: String = storedModel.getPayload()!!
                    notificationDispatcher.showNotification(
                        context,
                        storedPayload,
                        3
                    )
                }
            }
        }
    }

    /**
     * Called when the worker is stopped by the system.
     */
    override fun onStopped() {
        super.onStopped()
        Logger.info(tag, "PushAmp worker is stopped.")
    }

    /**
     * Main work method for the worker.
     */
    override fun doWork(): Result {
        val context: Context = applicationContext
        val isPushAmpEnabled =
            WorkManagerHelper.getInstance().isPushAmpEnabled(context)
        // Only an explicit false stops the run; null or true lets it continue.
        if (isPushAmpEnabled == false) {
            Logger.debug(tag, "Pushamp is disabled : $isPushAmpEnabled")
            WorkManagerHelper.getInstance().cancelPushAmpWorker(context)
            // The worker is cancelled first, then reports failure for this run.
            return Result.failure()
        }

        Logger.info(tag, "PushAmp is running")
        val response = fetchPushAmpResponse(context)
        // If the worker was stopped during the fetch, the response is dropped unhandled, but the
        // run still reports success.
        if (!isStopped) {
            if (response != null && response.isSuccess()) {
                handleResponse(context, response)
            }
        }
        // Success is returned even when the fetch gave null or an unsuccessful response.
        return Result.success()
    }

    /**
     * Comparator for sorting notification payloads by their scheduled time.
     */
    class NotificationTimeComparator : Comparator<String?> {
        /**
         * Each comparison parses both payloads again, so sorting n payloads parses them about n
         * log n times.
         */
        private val notificationStore: NotificationStore = NotificationStore()

        override fun compare(payloadOne: String?, payloadTwo: String?): Int {
            val modelOne: NotificationModel? =
                notificationStore.parse(payloadOne!!, 3)
            val modelTwo: NotificationModel? =
                notificationStore.parse(payloadTwo!!, 3)
            val dateOne: Date? = NetcoreUtils.parseDate(modelOne?.getScheduledDate().toString())
            val dateTwo: Date? = NetcoreUtils.parseDate(modelTwo?.getScheduledDate().toString())

            // Equal times compare as 0, and a payload without a date sorts first.
            return compareValues(dateOne, dateTwo)
        }
    }
}
