/*
 * Common base for the notification templates. createChannel keeps the manager and sets up the
 * channel, and createBuilder produces a builder whose delete intent carries the template's parcel
 * back to SMTPNActionReceiver. addActionButtons and storeNotification are optional extras around
 * posting. Subclasses override dismissSilently to release state when that delete intent fires.
 */
package com.pritanor.android.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.notification.carousel.CarouselSetUp
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.utils.NetcoreUtils
import java.lang.ref.WeakReference

/**
 * What every notification template shares: the channel, the builder and the dismiss hook.
 */
abstract class BaseNotificationGenerator {

    companion object {
        const val channelId = "smt_notifications"

        /** Marks the broadcast a notification sends when it is swiped away. */
        const val dismissedKey = "smt_dismissed"
    }

    /**
     * Null until createChannel has run on this instance.
     */
    private var notificationManager: NotificationManager? = null

    /** Creates the SDK's channel (Android O on) and keeps the manager for [getNotificationManager]. */
    fun createChannel(manager: NotificationManager) {
        notificationManager = manager
        // Before Android O there are no channels, so only the manager is kept; the builder still
        // passes channelId, which NotificationCompat ignores on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    fun getNotificationManager(): NotificationManager? = notificationManager

    /**
     * @param parcel the notification's state (a [NotificationModel] or a [CarouselSetUp]); it goes
     * with the type into the delete intent, which hands it to [dismissSilently]
     */
    fun createBuilder(context: Context, title: String, message: String, subText: String, contentIntent: PendingIntent?, parcel: Parcelable): NotificationCompat.Builder {
        // type comes from whichever of the two parcel kinds was passed. Any other Parcelable
        // leaves it null but is still put into the intent.
        val type = (parcel as? NotificationModel)?.type ?: (parcel as? CarouselSetUp)?.notificationType
        // Targets SMTPNActionReceiver with the flag under dismissedKey set to true, alongside the
        // type and the parcel.
        val deleteIntent = Intent(context, SMTPNActionReceiver::class.java)
            .putExtra("type", type)
            .putExtra("notificationParcel", parcel)
            .putExtra(dismissedKey, true)
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(NetcoreUtils.getNotificationResources(context).iconRes)
            .setContentTitle(title)
            .setContentText(message)
            .setSubText(subText)
            .setContentIntent(contentIntent)
            .setAutoCancel(!((parcel as? NotificationModel)?.isSticky ?: (parcel as? CarouselSetUp)?.isPersistent ?: false))
            .setDeleteIntent(
                PendingIntent.getBroadcast(context, NetcoreUtils.nextRequestCode(), deleteIntent, NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT))
            )
    }

    /** Adds an "Open" button that views the payload's link, when it has one. */
    fun addActionButtons(context: Context, model: NotificationModel, builder: NotificationCompat.Builder) {
        // A null or empty deeplink adds no button.
        val link = model.deeplink?.takeIf { it.isNotEmpty() } ?: return
        // NEW_TASK lets the view activity start from a notification, outside any activity context.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val intent = PendingIntent.getActivity(context, NetcoreUtils.nextRequestCode(), view, NetcoreUtils.handlePendingIntent(0))
        // Icon 0 means the action is shown without an icon.
        builder.addAction(0, context.getString(R.string.smt_open), intent)
    }

    /** Stores the notification id just assigned to the model, under its trid. */
    fun storeNotification(context: Context, model: NotificationModel) {
        // Without a trid nothing is stored.
        val trid = model.notificationId ?: return
        DatabaseManager.getInstance(WeakReference(context)).updateNotificationId(trid, model.notifId)
    }

    /**
     * Called when the notification is swiped away, with the delete intent's extras. The templates
     * that hold media or state release it here.
     */
    open fun dismissSilently(context: Context?, extras: Bundle) {
    }
}
