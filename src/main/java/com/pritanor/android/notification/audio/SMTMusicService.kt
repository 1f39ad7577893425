/*
 * Runs playback for the audio template in a started service, with one InboxAudioPlayer created per
 * service instance. Every start must carry the model as the notificationParcel extra; a start
 * without one is stopped at once.
 */
package com.pritanor.android.notification.audio

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.pritanor.android.inbox.helpers.InboxAudioPlayer
import com.pritanor.android.notification.model.NotificationModel

/**
 * Plays the media of an audio notification. ACTION_PLAY_PAUSE plays or pauses as the model's
 * playing flag says and redraws the notification to match; any other start stops playback.
 */
class SMTMusicService : Service() {

    private lateinit var player: InboxAudioPlayer

    override fun onCreate() {
        super.onCreate()
        player = InboxAudioPlayer(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The model parcel is of this library's class, so the extras need this class loader before
        // it is read.
        intent?.setExtrasClassLoader(javaClass.classLoader)
        val model = intent?.getParcelableExtra<NotificationModel>("notificationParcel")
        if (model == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (intent.action == "ACTION_PLAY_PAUSE") {
            // A foreground start must be followed by startForeground, which also redraws the notification.
            startForeground(model.notifId, AudioNotification.getInstance().createNotification(this, model, true))
            if (model.isPlaying) player.playNotification(model) else player.pauseIfCurrent(model)
        } else {
            player.stopIfCurrent(model)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            // stopSelf(startId) stops the service only if no newer start has arrived, so a later
            // play command is not cut off.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
