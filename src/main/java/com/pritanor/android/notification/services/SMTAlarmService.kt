/*
 * Arms or re-arms an exact wakeup alarm that broadcasts a scheduled notification to
 * SMTScheduledPNReceiver. onHandleWork reads the parcelled NotificationModel and raw payload from
 * the intent and resolves a request code. It then checks whether a broadcast for that code already
 * exists; if so, it cancels the old alarm, deletes cached media and updates the stored status
 * before replacing it. Unless the work came from boot or snooze, it then records a notification
 * event and schedules background work. The companion enqueue functions are the entry points and
 * write the extras that onHandleWork reads.
 */
package com.pritanor.android.notification.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService
import com.pritanor.android.event.EventManager
import com.pritanor.android.logger.Logger
import com.pritanor.android.network.FileStore
import com.pritanor.android.notification.NotificationItem
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTScheduledPNReceiver
import com.pritanor.android.notification.model.CarouselItem
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.utils.NetcoreUtils
import com.pritanor.android.workmgr.WorkManagerHelper
import java.lang.ref.WeakReference

class SMTAlarmService : JobIntentService() {

    // With a push id the given id is used, otherwise it is looked up by notification id.
    private fun resolveId(pushId: String?, id: Int, notificationId: String?): Int {
        return if (pushId != null && pushId.isNotEmpty()) {
            id
        } else {
            // The returned row id becomes the request code, and onHandleWork schedules nothing
            // when it is zero or less.
            DatabaseManager.getInstance(WeakReference(this)).getNotificationRowId(notificationId)
        }
    }

    /**
     * Matching uses only the request code and the receiver component, since PendingIntent matching
     * ignores extras. With FLAG_NO_CREATE this acts as a probe that returns null when no alarm
     * exists; with FLAG_CANCEL_CURRENT it yields an intent that AlarmManager.cancel can match.
     */
    private fun createPendingIntent(i: Int, flag: Int): PendingIntent? {
        return PendingIntent.getBroadcast(
            this, // Context obj.
            i,
            Intent(this, SMTScheduledPNReceiver::class.java), // Receiver class.
            NetcoreUtils.handlePendingIntent(flag)
        )
    }

    /**
     * Removes locally cached media for stored notifications that match the id or push id. Carousel
     * types delete each item's image file, while audio, GIF and big-image types delete their
     * single media file. Other types are left alone, and a null or empty list does nothing.
     */
    private fun deleteMediaFiles(notificationId: String?, pushId: String?) {
        val list: ArrayList<NotificationItem>? =
            DatabaseManager.getInstance(WeakReference(this))
                .getNotifications(notificationId, pushId)
        if (list != null && list.size > 0) {
            for (mItem in list) {
                val type = mItem.content.type
                if (type == NotificationType.CAROUSEL_PORTRAIT.value || type == NotificationType.CAROUSEL_LANDSCAPE.value
                ) {
                    val items: List<CarouselItem>? =
                        mItem.content.items
                    if (items != null) {
                        for (mCarouselItem in items) {
                            // Items without an image URL are skipped.
                            val path: String? = mCarouselItem.imageUrl?.let { FileStore.getFile(this, it, FileStore.imageType, true).path }
                            if (path != null) {
                                Logger.debug("CAROUSEL PATH ", path)
                                NetcoreUtils.deleteFile(path)
                            }
                        }
                    }
                } else if (type == NotificationType.AUDIO.value || type == NotificationType.GIF.value || type == NotificationType.BIG_IMAGE.value
                ) {
                    val path: String? = mItem.content.mediaUrl?.let { NetcoreUtils.getMediaFilePath(this, it) }
                    if (path != null) {
                        Logger.debug("GIF_AUDIO_IMG ", path)
                        NetcoreUtils.deleteFile(path)
                    }
                }
            }
        }
    }

    private fun updateStatus(notificationId: String?, pushId: String?) {
        // A notification without a push id keeps its stored status.
        if (pushId != null && pushId.isNotEmpty()) {
            DatabaseManager.getInstance(WeakReference(applicationContext))
                .updateNotificationStatus(notificationId, pushId)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val TAG = SMTAlarmService::class.java.simpleName
        // If reading the extras throws, notifData stays uninitialized, so the access inside the
        // second try throws and is caught there, and nothing is scheduled.
        lateinit var notifData: NotificationModel
        lateinit var payload: String
        var pushId: String?
        var scheduleTime: String?
        var notificationId: String
        var id: Int
        var isBootReceived = false
        var isSnoozed = false
        try {
            notifData = intent.getParcelableExtra("notif_data")
            payload = intent.getStringExtra("payload")

            // Missing flags default to false, and the key spelling must match the one written by
            // the companion enqueue.
            isBootReceived = intent.getBooleanExtra("is_from_boot_reciever", false)
            isSnoozed = intent.getBooleanExtra("is_notification_snoozed", false)
        } catch (ex: Exception) {
            Logger.error(TAG, ex.message.toString())
        }

        try {
            // The single-pass loop lets the break below skip event recording and background work
            // without leaving the try.
            do {
                notificationId = notifData.notificationId
                scheduleTime = notifData.scheduledDate
                pushId = notifData.pushId
                // An empty id or a missing date skips the alarm, but event recording still runs
                // for non-boot, non-snooze work.
                if (notificationId.isNotEmpty() && scheduleTime != null) {
                    id = resolveId(pushId, notifData.notifId, notifData.notificationId)
                    val alarmMgr = getSystemService(ALARM_SERVICE) as AlarmManager
                    if (id > 0) {
                        var pendingIntent: PendingIntent
                        val mIntent = Intent(this, SMTScheduledPNReceiver::class.java)
                        mIntent.putExtra("notification_data", payload)
                        mIntent.putExtra("source_type", notifData.sourceType)
                        mIntent.putExtra("is_snoozed_notification", isSnoozed)

                        // If request code 42 was armed earlier, the probe is non-null, so the old
                        // alarm is cancelled and its media and status are handled. The new intent
                        // with code 42 then takes over the new extras through FLAG_UPDATE_CURRENT.
                        if (createPendingIntent(id, PendingIntent.FLAG_NO_CREATE) != null) {
                            Logger.debug("SMTAlarm", "CANCEL " + id + " - " + notifData.title + "  " + notifData.notificationId)
                            alarmMgr.cancel(createPendingIntent(id, PendingIntent.FLAG_CANCEL_CURRENT))
                            deleteMediaFiles(notificationId, pushId)
                            updateStatus(notificationId, pushId)
                            pendingIntent = PendingIntent.getBroadcast(
                                this,
                                id, // Use a different code to distinguish between pending intents
                                mIntent,
                                NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
                            )
                        } else {
                            Logger.debug("SMTAlarm", "CREATE " + id + " - " + notifData.title + "  " + notifData.notificationId)
                            // No existing intent means a fresh one is created with default flags.
                            pendingIntent = PendingIntent.getBroadcast(
                                this,
                                id, // Use a different code to distinguish between pending intents
                                mIntent,
                                NetcoreUtils.handlePendingIntent(0)
                            )
                        }

                        // An unparseable date throws here, and the outer catch handles it, so no
                        // alarm is set and the event steps are skipped.
                        val scheduledAt = NetcoreUtils.parseDate(scheduleTime!!)!!


                        // On API 23 and later the alarm fires exactly, even in Doze. The older
                        // path uses set, which the platform may deliver inexactly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Logger.debug("SMTAlarm","SCHEDULE TIME [" + scheduledAt.toString() + "] - [" + scheduledAt.time.toString() + "]")
                            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledAt.time, pendingIntent)
                        } else {
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, scheduledAt.time, pendingIntent)
                        }
                    }
                }
                // Re-arming after boot or after a snooze only reschedules the alarm, without a new
                // event or background work.
                if (isBootReceived || isSnoozed) break
                EventManager.getInstance(this).recordNotificationEvent(notificationId, payload, notifData.sourceType, notifData)

                WorkManagerHelper.getInstance().scheduleBackgroundWork(this)
            } while (false)
        } catch (ex: Exception) {
            Logger.error(TAG, ex.message.toString())
        }
    }

    companion object {
        /**
         * This is the JobIntentService job id, and every enqueue call shares it.
         */
        private const val requestCode = 1001
        val alarmRequestCode: Int
            get() = requestCode

        /**
         * The intent's extras must match the keys onHandleWork reads, or the work logs an error
         * and schedules nothing.
         */
        fun enqueue(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, SMTAlarmService::class.java, alarmRequestCode, work)
        }

        /** Sets the alarm of a stored scheduled notification; [fromBoot] re-arms it without event or work. */
        fun enqueue(context: Context, model: NotificationModel, payload: String, fromBoot: Boolean) = enqueue(context, Intent()
            .putExtra("notif_data", model)
            .putExtra("payload", payload)
            .putExtra("is_from_boot_reciever", fromBoot))
    }
}
