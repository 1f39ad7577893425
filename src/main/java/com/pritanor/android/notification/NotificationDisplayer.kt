/*
 * Routes a parsed NotificationModel by its type string. The audio, portrait carousel and landscape
 * carousel templates each go to their own generator; every other type, simple, gif and big_image
 * included, becomes a plain notification built with the helpers inherited from
 * BaseNotificationGenerator. The plain path makes sure the model has an Android id, creates the
 * channel, and posts under that id, so a later post with the same id replaces it.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.notification.carousel.CarouselLandscapeNotification
import com.pritanor.android.notification.carousel.CarouselPortraitPNGenerator
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.utils.NetcoreUtils
import java.lang.ref.WeakReference

/**
 * Shows a notification with the template its type names; any other type is shown plain.
 */
class NotificationDisplayer : BaseNotificationGenerator() {

    fun display(context: Context, model: NotificationModel) {
        when (model.type) {
            NotificationType.AUDIO.value -> AudioNotification.getInstance().showNotification(context, model, model.sourceType)
            // The portrait generator takes the sticky flag as 1 or 0 rather than the notification
            // id.
            NotificationType.CAROUSEL_PORTRAIT.value ->
                CarouselPortraitPNGenerator(WeakReference(context)).showNotification(model, if (model.isSticky) 1 else 0)
            NotificationType.CAROUSEL_LANDSCAPE.value ->
                CarouselLandscapeNotification(WeakReference(context)).showNotification(model, model.notifId)
            else -> showPlain(context, model)
        }
    }

    /** Title, message and summary; a click opens the app. */
    private fun showPlain(context: Context, model: NotificationModel) {
        // An id of 0 means none is assigned yet, so a new request code is drawn and the model
        // stored through storeNotification. A nonzero id, as NotificationDispatcher restores for a
        // stored payload, is reused so the shown notification is replaced.
        if (model.notifId == 0) {
            model.notifId = NetcoreUtils.nextRequestCode()
            storeNotification(context, model)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(manager)
        // Using notifId as the request code gives each shown notification its own PendingIntent,
        // with the flags passed through NetcoreUtils.handlePendingIntent. With no launcher
        // activity for the package, launch stays null.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, model.notifId, it, NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT))
        }
        // A missing title, subtitle or summary is passed as an empty string.
        val builder = createBuilder(context, model.title ?: "", model.subtitle ?: "", model.summary ?: "", launch, model)
        manager.notify(model.notifId, builder.build())
    }
}
