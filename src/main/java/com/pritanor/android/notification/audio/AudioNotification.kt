/*
 * Builds, posts and updates an audio notification with play/pause and close controls, and routes
 * its clicks through a broadcast receiver to a music service. showNotification gives the model an
 * id if it has none, may load media through CarouselLoader, and then resets the model to paused
 * and calls createNotification, which builds the custom views, pending intents and the builder.
 * The builder lives in a field that createNotification sets before buildNotification reads it, so
 * those two steps must run in that order within one call. handleAction reads the clicked key from
 * the intent extras and then sends a play/pause or stop intent to SMTMusicService, dismisses the
 * notification, or handles a click on the body. One instance is shared through getInstance.
 */
package com.pritanor.android.notification.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.DrawableIds
import com.pritanor.android.LayoutIds
import com.pritanor.android.ResourceIds
import com.pritanor.android.event.EventManager
import com.pritanor.android.logger.Logger
import com.pritanor.android.network.CarouselLoader
import com.pritanor.android.notification.BaseNotificationGenerator
import com.pritanor.android.notification.ExpandedViewBuilder
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.utils.NetcoreUtils

/**
 * A Persistent Notification implementation for Audio.
 */
class AudioNotification private constructor() : BaseNotificationGenerator() {

    private val TAG = AudioNotification::class.java.simpleName

    /**
     * Overwritten on every createNotification call and read by buildNotification, so
     * buildNotification before any createNotification throws UninitializedPropertyAccessException.
     */
    private lateinit var nBuilder: NotificationCompat.Builder

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked read in getInstance.
         */
        @Volatile
        private var instance: AudioNotification? = null

        private fun newInstance(): AudioNotification = AudioNotification()

        /**
         * Returns an instance of [AudioNotification]
         * @return [AudioNotification]
         */
        fun getInstance(): AudioNotification {
            // Double-checked: the unlocked read is the fast path, and the second check inside the
            // lock stops two racing threads from each creating an instance.
            return instance ?: synchronized(AudioNotification::class.java) {
                instance ?: newInstance().also { instance = it }
            }
        }
    }

    fun showNotification(context: Context, notifModel: NotificationModel, template: Int) {
        // An id of 0 counts as unassigned, so a fresh request code becomes the id and the model is
        // stored before anything is shown.
        if (notifModel.getNotifId() == 0) {
            notifModel.setNotifId(NetcoreUtils.nextRequestCode())
            storeNotification(context, notifModel)
        }

        // The loader runs when the media URL is non-null and empty, or the playback type is not 1,
        // or the playback state is 1. For example, a null URL with type 1 and state 0 gives null
        // == true as false, so the notification is built directly.
        if (notifModel.getMediaUrl()?.isEmpty() == true || notifModel.getPlaybackType() != 1 || notifModel.getPlaybackState() == 1) {
            CarouselLoader().load(context, notifModel, object : CarouselLoader.CarouselLoadCallback {
                override fun onLoaded(notification: NotificationModel) {
                    // Builds from the original notifModel and does not use the callback's
                    // argument.
                    initNotification(context, notifModel)
                }

                override fun onError(notification: NotificationModel) {
                    // On a load failure the model is marked not playing and loses its media URL,
                    // and the callback's model is shown as a simple notification.
                    notifModel.setPlaying(false)
                    notifModel.setAction("ACTION_NO_MUSIC")
                    notifModel.setMediaUrl("")
                    notification.setType(NotificationType.SIMPLE.value)
                    NotificationDisplayer().display(context, notification)
                }
            })
        } else {
            initNotification(context, notifModel)
        }
    }

    /**
     * Initialize Notification
     * @param context Application Context
     * @param audioPayload [NotificationModel]
     */
    private fun initNotification(context: Context, audioPayload: NotificationModel) {
        val bundle = Bundle()
        // Starting paused makes createRemoteViews show the play icon and bindControlClicks attach
        // ACTION_PLAY to it.
        audioPayload.setPlaying(false)
        audioPayload.setAction("ACTION_INIT")
        bundle.putParcelable("notificationParcel", audioPayload)
        createNotification(context, audioPayload, true)
    }

    /**
     * Generate Notification.
     * @param context Application Context
     * @param audioParcel [NotificationModel]
     * @param showNotification Boolean
     * @return Notification
     */
    fun createNotification(context: Context, audioParcel: NotificationModel, showNotification: Boolean): Notification {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createChannel(notificationManager)

        // Missing text fields become empty strings for the builder and the expanded view.
        val title = audioParcel.getTitle() ?: ""
        val message = audioParcel.getSubtitle() ?: ""
        val summary = audioParcel.getSummary() ?: ""
        val customView = createRemoteViews(context, audioParcel)

        // createOtherRegionIntent also sets the model's action to "audio_other_region_clicked".
        val otherRegionIntent = createOtherRegionIntent(context, audioParcel)
        nBuilder = createBuilder(context, title, message, summary, otherRegionIntent, audioParcel)

        //add action buttons
        addActionButtons(context, audioParcel, nBuilder)

        val notificationResources = NetcoreUtils.getNotificationResources(context)


        //adding expanded view
        val expandedView = ExpandedViewBuilder().build(notificationResources, context.packageName, title, message)
        // Must come after createBuilder has set nBuilder a few lines above.
        val notification = buildNotification(customView, expandedView)

        // When showNotification is false, the notification is only returned and not posted; if it
        // is posted, it uses the model's id, so a repost replaces the earlier one.
        if (showNotification) {
            getNotificationManager()?.notify(audioParcel.getNotifId(), notification)
        }

        return notification
    }

    private fun buildNotification(customView: RemoteViews, expandedView: RemoteViews?): Notification {
        val notification: Notification
        // On N and above the decorated style draws the system header and icon, so the layout's
        // right icon is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            customView.setViewVisibility(ResourceIds.rightIcon, View.GONE)
            if (expandedView != null) {
                nBuilder.setCustomBigContentView(expandedView)
            }
            nBuilder.setCustomContentView(customView)
            nBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            notification = nBuilder.build()
        } else {
            // Below N the builder's output is kept, only its big content view is replaced with the
            // custom layout, and expandedView is not used.
            notification = nBuilder.build()
            notification.bigContentView = customView
        }
        return notification
    }

    /**
     * Generate Action Button pendingIntent
     * @param context Application Context
     * @param action Action
     * @param audioPayload [NotificationModel]
     * @return PendingIntent
     */
    private fun createActionPendingIntent(context: Context, action: String, audioPayload: NotificationModel): PendingIntent {
        // Each call takes a fresh request code, so the play/pause and close intents stay separate
        // PendingIntents, and FLAG_ONE_SHOT lets each one be sent only once.
        val intent = Intent(context, SMTPNActionReceiver::class.java)
        val bundle = Bundle()

        bundle.putString("type", NotificationType.AUDIO.value)
        bundle.putString("audio_clicked_key", action)
        bundle.putParcelable("notificationParcel", audioPayload)

        // The close action carries no stickyEnabled flag; every other action passes the model's
        // isSticky value.
        if (action != "ACTION_CLOSE") {
            bundle.putBoolean("stickyEnabled", audioPayload.isSticky())
        }
        intent.putExtras(bundle)
        return PendingIntent.getBroadcast(
            context, NetcoreUtils.nextRequestCode(), intent,
            NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_ONE_SHOT)
        )
    }

    /**
     * Generate pendingIntent for other region
     * @param context Application Context
     * @param audioPayload [NotificationModel]
     * @return PendingIntent
     */
    private fun createOtherRegionIntent(context: Context, audioPayload: NotificationModel): PendingIntent {
        // Unlike the action buttons, this intent uses FLAG_UPDATE_CURRENT, and it changes the
        // model's action before the model is put in the bundle.
        val requestCode = NetcoreUtils.nextRequestCode()
        audioPayload.setAction("audio_other_region_clicked")
        val bundle = Bundle()
        bundle.putString("type", NotificationType.AUDIO.value)
        bundle.putString("audio_clicked_key", "audio_other_region_clicked")
        bundle.putParcelable("notificationParcel", audioPayload)
        bundle.putBoolean("stickyEnabled", audioPayload.isSticky())
        val intent = Intent(context, SMTPNActionReceiver::class.java)
        intent.putExtras(bundle)
        return PendingIntent.getBroadcast(context, requestCode, intent, NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /**
     * Generate remoteviews for notification
     * @param context Application Context
     * @param audioParcel [NotificationModel]
     * @return RemoteViews
     */
    private fun createRemoteViews(context: Context, audioParcel: NotificationModel): RemoteViews {
        val notificationResources = NetcoreUtils.getNotificationResources(context)

        val customView = RemoteViews(context.packageName, LayoutIds.audioNotification)

        // isPlaying is nullable, and null is treated as not playing, so the play icon is shown.
        val iconResId = if (audioParcel.isPlaying() == true) DrawableIds.pause else DrawableIds.play
        customView.setImageViewResource(ResourceIds.playPauseButton, iconResId)
        customView.setImageViewResource(ResourceIds.closeButton, DrawableIds.close)

        customView.setImageViewResource(ResourceIds.leftIcon, notificationResources.getLeftIcon())
        customView.setImageViewResource(ResourceIds.rightIcon, notificationResources.getRightIcon())

        // If Media Url is empty, no audio case
        if (audioParcel.getMediaUrl()?.isEmpty() == true) {
            customView.setViewVisibility(ResourceIds.playPauseButton, View.GONE)
        }

        // The close button is set visible on every build, whatever the layout's default is.
        customView.setViewVisibility(ResourceIds.closeButton, View.VISIBLE)

        customView.setTextViewText(ResourceIds.title, NetcoreUtils.formatText(audioParcel.getTitle()))
        customView.setTextViewText(ResourceIds.subtitle, NetcoreUtils.formatText(audioParcel.getSubtitle()))

        bindControlClicks(customView, context, audioParcel)

        return customView
    }

    /**
     * Bind remoteview clicks.
     * @param customView RemoteViews
     * @param context Application Context
     * @param audioPayload [NotificationModel]
     */
    private fun bindControlClicks(customView: RemoteViews, context: Context, audioPayload: NotificationModel) {
        // Reads the same isPlaying value as the icon choice in createRemoteViews, so the attached
        // action always matches the icon shown.
        val action = if (audioPayload.isPlaying() == true) "ACTION_PAUSE" else "ACTION_PLAY"
        val buttonPendingIntent = createActionPendingIntent(context, action, audioPayload)
        customView.setOnClickPendingIntent(ResourceIds.playPauseButton, buttonPendingIntent)

        val closeButtonPendingIntent = createActionPendingIntent(context, "ACTION_CLOSE", audioPayload)
        customView.setOnClickPendingIntent(ResourceIds.closeButton, closeButtonPendingIntent)
    }

    /**
     * Handles click events of Action Buttons for [AudioNotification]
     * @param context Application Context
     * @param extras Action extras
     */
    fun handleAction(context: Context, extras: Bundle) {
        // Typed Any? because Bundle.get returns an untyped value; it is compared with string
        // literals in the when below.
        var clickEvent: Any? = ""

        // A missing parcel, or one that is not a NotificationModel, gives null, and then nothing
        // happens.
        val audioPayload: NotificationModel? = if (extras.containsKey("notificationParcel")) {
            extras.get("notificationParcel") as? NotificationModel
        } else {
            null
        }

        audioPayload?.let {
            // A missing click key falls back to ACTION_PAUSE; a key that matches no branch below
            // is ignored.
            clickEvent = if (extras.containsKey("audio_clicked_key")) {
                extras.get("audio_clicked_key")
            } else {
                "ACTION_PAUSE"
            }

            when (clickEvent) {
                "ACTION_PLAY" -> {
                    // Play and pause send the same ACTION_PLAY_PAUSE intent to the service, and
                    // only the model's playing flag differs.
                    audioPayload.setPlaying(true)
                    startPlayback(context, audioPayload)
                }

                "ACTION_PAUSE" -> {
                    audioPayload.setPlaying(false)
                    startPlayback(context, audioPayload)
                }

                "ACTION_CLOSE" -> {
                    audioPayload.setPlaying(false)
                    // cancel = true makes onDismiss also cancel the notification and send the
                    // dismissal event.
                    onDismiss(extras, context, true)
                }

                "audio_other_region_clicked" -> {
                    handleOtherRegionClick(context, audioPayload)
                }

            }
        }
    }

    /**
     * Handles a click on the other region of the notification.
     * @param context Application Context
     * @param audioPayload [NotificationModel]
     */
    private fun handleOtherRegionClick(context: Context, audioPayload: NotificationModel?) {
        // Saves the deeplink and campaign, then tracks the click with the deeplink as label. A
        // non-sticky notification stops playback, clears cached media and is cancelled, while a
        // sticky one is only paused through the service and stays. If an earlier step throws, the
        // event is skipped and only an error is logged.
        try {
            audioPayload?.let {
                NetcoreUtils.saveNotificationData(context, it.getDeeplink() ?: "", it.getCampaignId())
                if (!audioPayload.isSticky()) {
                    stopPlayback(context, it)
                    clearStoredMedia(audioPayload)
                    cancelNotification(context, it)
                } else {
                    it.setPlaying(false)
                    startPlayback(context, it)
                }
                sendEvent(context, EventManager.actionClick, audioPayload.getDeeplink(), audioPayload)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Unable to send notification's pendingIntent")
        }
    }

    /**
     * Stop Playback.
     * @param context Application Context
     * @param audioPayload [NotificationModel]
     */
    private fun stopPlayback(context: Context, audioPayload: NotificationModel?) {
        audioPayload?.let {
            // The stop request goes in the model's action, not the intent's action, and uses a
            // plain startService on every API level.
            val audioServiceIntent = Intent(context, SMTMusicService::class.java)
            it.setAction("ACTION_STOP")
            val bundle = Bundle()
            bundle.putParcelable("notificationParcel", it)
            audioServiceIntent.putExtras(bundle)
            context.startService(audioServiceIntent)
        }
    }

    /**
     * Sets the play/pause action on both the intent and the model, and starts the service in the
     * foreground from O on. Exceptions are printed and swallowed, so a failed start leaves the
     * notification as it is.
     */
    private fun startPlayback(context: Context, audioPayload: NotificationModel) {
        try {
            val audioServiceIntent = Intent(context, SMTMusicService::class.java)
            audioServiceIntent.action = "ACTION_PLAY_PAUSE"
            audioPayload.setAction("ACTION_PLAY_PAUSE")
            val bundle = Bundle()
            bundle.putParcelable("notificationParcel", audioPayload)
            audioServiceIntent.putExtras(bundle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(audioServiceIntent)
            } else {
                context.startService(audioServiceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Send notification events
     * @param context
     * @param actionId 13 for a click on the other region, 14 for a dismissal
     */
    private fun sendEvent(context: Context, actionId: Int, actionLabel: String?, audioPayload: NotificationModel) {
        // Only the dismissed and actionClick ids are handled, and any other id sends nothing. A
        // dismissal calls trackClick with the playback type. An action click calls trackAction,
        // with a null label becoming "" and null custom data becoming an empty map.
        when (actionId) {
            EventManager.dismissed -> {
                val playbackType = audioPayload.getPlaybackType()
                EventManager.getInstance(context)
                    .trackClick(
                        audioPayload.getCampaignId(),
                        audioPayload.getPushId(),
                        audioPayload.getCampaignType(),
                        playbackType
                    )
            }
            EventManager.actionClick -> {
                EventManager.getInstance(context)
                    .trackAction(
                        audioPayload.getCampaignId(), audioPayload.getPushId(),
                        actionLabel ?: "", audioPayload.getCampaignType(),
                        audioPayload.getCustomData() ?: HashMap(), audioPayload.getPlaybackType()
                    )
            }
        }
    }

    /**
     * Updates an existing notification
     * @param context
     * @param audioParcel [NotificationModel]
     */
    fun refreshNotification(context: Context, audioParcel: NotificationModel) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The old notification is cancelled and then posted again under the same id with the
        // model's current playing state, which sets the play/pause icon and action.
        createChannel(notificationManager)
        getNotificationManager()?.cancel(audioParcel.getNotifId())
        createNotification(context, audioParcel, true)
    }

    fun onDismiss(extras: Bundle, context: Context, cancel: Boolean) {
        // Without a parcel nothing happens. Otherwise playback is always stopped and cached media
        // cleared, while cancelling and the dismissal event happen only when cancel is true.
        val audioPayload: NotificationModel? = extras.getParcelable("notificationParcel")
        audioPayload?.let {
            stopPlayback(context, it)
            clearStoredMedia(audioPayload)
            if (cancel) {
                cancelNotification(context, it)
                sendEvent(
                    context,
                    EventManager.dismissed,
                    null,
                    audioPayload
                )
            }
        }
    }

    /**
     * Needs a non-null context and a parcel key, and passes cancel = false, so no dismissal event
     * is sent.
     */
    override fun dismissSilently(context: Context?, extras: Bundle) {
        context?.let {
            if (extras.containsKey("notificationParcel")) {
                onDismiss(extras, context, false)
            }
        }
    }

    private fun clearStoredMedia(audioPayload: NotificationModel) {
        // A null media URL leaves stored media untouched.
        audioPayload.getMediaUrl()?.let { NetcoreUtils.removeStoredMedia(it) }
    }

    private fun cancelNotification(context: Context, audioPayload: NotificationModel) {
        // Uses the context's NotificationManager directly, not the one from getNotificationManager
        // used when posting.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(audioPayload.getNotifId())
    }
}
