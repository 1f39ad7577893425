/*
 * Dispatches each button or dismissal broadcast to the generator for its type extra; any other
 * type is ignored. A dismissal goes to dismissSilently. An action carries the click index and, for
 * carousels, the CarouselSetUp that lets the generator redraw from the broadcast alone.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.network.FileStore
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.notification.carousel.CarouselLandscapeNotification
import com.pritanor.android.notification.carousel.CarouselPortraitPNGenerator
import com.pritanor.android.notification.carousel.CarouselSetUp
import java.lang.ref.WeakReference

/**
 * Receives the broadcasts of the notifications' buttons and of their dismissal, and hands each to
 * the template named by its "type".
 */
class SMTPNActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        // The extras hold parcelables of this library's classes, so they need this class loader
        // before they are read.
        extras.classLoader = javaClass.classLoader
        // Lets the templates find downloaded images by URL in a process the click has just started.
        FileStore.root(context, true)
        // The carousel generators get the application context, not the receiver's, through a weak
        // reference.
        val contextRef = WeakReference(context.applicationContext)
        val generator: BaseNotificationGenerator = when (extras.getString("type")) {
            NotificationType.AUDIO.value -> AudioNotification.getInstance()
            NotificationType.CAROUSEL_PORTRAIT.value -> CarouselPortraitPNGenerator(contextRef)
            NotificationType.CAROUSEL_LANDSCAPE.value -> CarouselLandscapeNotification(contextRef)
            else -> return
        }
        // The dismissal flag is checked before any action, so a dismissal never redraws.
        if (extras.getBoolean(BaseNotificationGenerator.dismissedKey)) {
            generator.dismissSilently(context, extras)
            return
        }
        // A carousel broadcast without its CarouselSetUp does nothing. The audio template reads
        // the extras itself.
        val setUp = extras.getParcelable<CarouselSetUp>("com.pritanor.android.CAROUSEL_SET_UP_KEY")
        val clicked = extras.getInt("carouselItemClicked")
        when (generator) {
            is AudioNotification -> generator.handleAction(context, extras)
            is CarouselPortraitPNGenerator -> setUp?.let { generator.onAction(clicked, it) }
            is CarouselLandscapeNotification -> setUp?.let { generator.handleAction(clicked, it) }
        }
    }
}
