/*
 * Plays the audio of one inbox notification at a time through a MediaPlayer, follows system audio
 * focus, and reports progress, position, stop and error events as local broadcasts whose action is
 * the notification's id. A call to playNotification records the notification and asks for focus.
 * Once focus is granted, either at once or later through onAudioFocusChange, preparePlayer builds
 * a player and prepares it asynchronously, and onPrepared passes the same notification back into
 * playNotification so playback starts. The fields notification, mediaPlayer, prepared, hasFocus
 * and focusDelayed are shared by all these paths and decide which step runs next. stopPlayback
 * releases the player, the progress ticker and focus, and clears the notification, so the next
 * playNotification starts from scratch.
 */
package com.pritanor.android.inbox.helpers

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.logger.Logger
import com.pritanor.android.notification.model.NotificationModel
import java.io.IOException

/**
 * Serves as the completion, error, prepared and seek listener of each player it builds and as the
 * focus-change listener of its focus requests, so every callback reads and writes this object's
 * state.
 */
class InboxAudioPlayer(private val context: Context) : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener {

    private val tag = InboxAudioPlayer::class.java.simpleName
    /**
     * Bound to the Looper of the constructing thread, so the instance must be built on a thread
     * that has one; the progress ticker runs there.
     */
    val handler = Handler()
    private lateinit var audioManager: AudioManager
    /**
     * Assigned by requestAudioFocus on API 26 and later, and read by abandonAudioFocus on those
     * versions.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by onPrepared and cleared on completion, error or stop; gates start, pause and seek,
     * which a MediaPlayer rejects before preparation.
     */
    private var prepared = false

    private val focusLock = Object()
    /**
     * Set only when a request returned AUDIOFOCUS_REQUEST_DELAYED; while it is set, startIfFocused
     * makes no new request.
     */
    private var focusDelayed = false
    private var hasFocus = false

    private var notification: NotificationModel? = null

    // Broadcasts the playback progress every 100 ms while a player exists
    private val progressTicker = object : Runnable {
        override fun run() {
            mediaPlayer?.let {
                if (it.isPlaying)
                    broadcastProgress(it.currentPosition, it.duration)
                // Reposts itself only while a player exists, so nulling mediaPlayer ends the loop;
                // at 100 ms that is about ten progress broadcasts per second while playing, none
                // while paused.
                handler.postDelayed(this, 100)
            }
        }
    }

    private fun broadcastProgress(currentPosition: Int, duration: Int) {
        // The notification id is the intent action, so a receiver listens for one notification;
        // with no current notification nothing is sent.
        val intent = Intent(notification?.notificationId)
        intent.putExtra(SMTInboxAudioPlayerService.typeKey, SMTInboxAudioPlayerService.progressType)
        intent.putExtra(SMTInboxAudioPlayerService.positionKey, currentPosition)
        intent.putExtra(SMTInboxAudioPlayerService.durationKey, duration)

        notification?.let { sendBroadcast(intent) }
    }

    private fun sendBroadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun preparePlayer(notification: NotificationModel) {
        // A player not yet prepared is released, with its ticker, before it is replaced.
        mediaPlayer?.release()
        handler.removeCallbacks(progressTicker)
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.apply {
            setOnCompletionListener(this@InboxAudioPlayer)
            setOnErrorListener(this@InboxAudioPlayer)
            setOnPreparedListener(this@InboxAudioPlayer)
            setOnSeekCompleteListener(this@InboxAudioPlayer)
            reset()

            val attrs = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build()

            setAudioAttributes(attrs)
            try {
                setDataSource(notification.mediaUrl)
                // Preparation ends in onPrepared or onError; the ticker starts now but broadcasts
                // nothing until the player is playing.
                prepareAsync()
                handler.postDelayed(progressTicker, 100)
            } catch (e: IOException) {
                Logger.error(tag, e.message.toString())
                broadcastError(notification)
            }
        }
    }

    /**
     * Sent right after playback starts or resumes, giving the listener the current position and
     * total duration in milliseconds.
     */
    private fun broadcastPosition() {
        val intent =
            Intent(notification?.notificationId)
        intent.apply {
            putExtra(SMTInboxAudioPlayerService.typeKey, SMTInboxAudioPlayerService.positionType)
            putExtra(SMTInboxAudioPlayerService.positionKey, mediaPlayer!!.currentPosition)
            putExtra(SMTInboxAudioPlayerService.durationKey, mediaPlayer!!.duration)
        }
        notification?.let { sendBroadcast(intent) }
    }

    private fun startIfFocused(notification: NotificationModel) {
        // If focus is held, the player is prepared now; if a delayed grant is pending, nothing
        // happens until AUDIOFOCUS_GAIN; otherwise focus is requested, and requestAudioFocus calls
        // back here once it is granted.
        if (hasFocus)
            preparePlayer(notification)
        else if (!focusDelayed)
            requestAudioFocus()
    }

    private fun broadcastPlaybackStopped() {
        val intent =
            Intent(notification?.notificationId)
        intent.putExtra(SMTInboxAudioPlayerService.typeKey, SMTInboxAudioPlayerService.stoppedType)
        notification?.let { sendBroadcast(intent) }
    }

    private fun broadcastError(notification: NotificationModel?) {
        notification?.let {
            val intent = Intent(it.notificationId)
            intent.putExtra(SMTInboxAudioPlayerService.typeKey, SMTInboxAudioPlayerService.errorType)
            sendBroadcast(intent)
        }
    }

    private fun pausePlayback() {
        if (prepared && mediaPlayer!!.isPlaying)
            mediaPlayer!!.pause()
    }

    fun pauseIfCurrent(notification: NotificationModel) {
        // Requests for any other notification are ignored; pausing keeps the player and focus, so
        // resumePlayback can continue from the same position.
        if (this.notification != null && this.notification?.notificationId == notification.notificationId)
            pausePlayback()
    }

    private fun resumePlayback() {
        mediaPlayer?.let {
            // A prepared, paused player continues where it stopped; a player still preparing is
            // rebuilt from scratch, and one already playing is left alone.
            if (prepared && !it.isPlaying) {
                it.start()
                broadcastPosition()
            } else if (!prepared)
                preparePlayer(notification!!)
        }
    }

    fun playNotification(notification: NotificationModel) {
        // The same id with a live player means resume, which is also how onPrepared starts
        // playback; a different id first stops the old one, which clears notification before the
        // new one is stored.
        if (this.notification != null && mediaPlayer != null) {
            if (this.notification!!.notificationId == notification.notificationId) {
                resumePlayback()
                return
            } else {
                stopPlayback()
            }
        }
        this.notification = notification
        startIfFocused(notification)
    }

    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(this)
        }
        // Both flags are cleared, so the next playNotification asks for focus again.
        hasFocus = false
        focusDelayed = false
    }

    private fun requestAudioFocus() {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val res: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

            val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            builder.apply {
                setAudioAttributes(attr)
                // Lets the system answer AUDIOFOCUS_REQUEST_DELAYED, which is tracked through
                // focusDelayed below.
                setAcceptsDelayedFocusGain(true)
                // Focus changes are delivered on the Looper of the thread that makes this request.
                setOnAudioFocusChangeListener(this@InboxAudioPlayer, Handler())
            }
            audioFocusRequest = builder.build()
            res = audioManager.requestAudioFocus(audioFocusRequest)
            synchronized(focusLock) {
                hasFocus = when (res) {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false

                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true

                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        focusDelayed = true; false
                    }
                    else -> false
                }
            }
            // Focus refused outright: report it instead of asking again
            if (!hasFocus && !focusDelayed) {
                broadcastError(notification)
                return
            }
        } else {
            // Below API 26 there is no delayed grant, so any result other than granted is reported
            // as an error.
            res = audioManager.requestAudioFocus(
                this@InboxAudioPlayer,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            hasFocus = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

            if (!hasFocus) {
                broadcastError(notification)
                return
            }
        }

        // With focus granted this prepares the player; with a delayed grant startIfFocused does
        // nothing, and the AUDIOFOCUS_GAIN callback builds the player later.
        startIfFocused(notification!!)
    }

    fun seekTo(seekProgress: Int) {
        // Ignored until preparation finishes; the target is in milliseconds, the same unit as the
        // progress broadcasts.
        if (mediaPlayer != null && prepared)
            mediaPlayer?.seekTo(seekProgress)
    }

    fun stopIfCurrent(notification: NotificationModel) {
        if (this.notification != null && this.notification?.notificationId == notification.notificationId)
            stopPlayback()
    }

    fun stopPlayback() {
        if (mediaPlayer != null) {
            // Any player is released, whether playing, paused, finished or still preparing; only a
            // prepared one is stopped first.
            mediaPlayer?.let {
                if (prepared) it.stop()
                it.release()
                mediaPlayer = null
                prepared = false
            }
        }
        handler.removeCallbacks(progressTicker)
        abandonAudioFocus()
        // The stopped broadcast must go out before notification is cleared, because a null
        // notification suppresses every broadcast.
        broadcastPlaybackStopped()
        notification = null
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Permanent loss tears down the current playback, which also abandons focus and tells
            // the listener playback stopped.
            AudioManager.AUDIOFOCUS_LOSS -> {
                focusDelayed = false
                stopIfCurrent(notification!!)
                hasFocus = false
                focusDelayed = false
                broadcastPlaybackStopped()
            }

            // Transient loss only pauses, keeping the player and prepared state so AUDIOFOCUS_GAIN
            // can start it again.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                focusDelayed = false
                val playing = mediaPlayer?.isPlaying ?: false
                if (playing) {
                    pauseIfCurrent(notification!!)
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        // Ducks both channels to 0.1 of full scale; AUDIOFOCUS_GAIN sets them back
                        // to 1.0.
                        val volume = 0.1f
                        it.setVolume(volume, volume)
                    }
                }
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                // Only a request that returned AUDIOFOCUS_REQUEST_DELAYED sets focusDelayed, so
                // this branch builds the player once the grant arrives; otherwise a prepared
                // player resumes if paused, and plays at full volume again after ducking.
                if (focusDelayed) {
                    synchronized(focusLock) { focusDelayed = false }
                    preparePlayer(notification!!)
                } else if (prepared && mediaPlayer != null) {
                    mediaPlayer!!.let {
                        if (!it.isPlaying) it.start()
                        val volume = 1.0f
                        it.setVolume(volume, volume)
                    }
                }
            }
        }
    }

    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        // Cleared before stopPlayback, so a finished player is released without stop being called
        // on it.
        prepared = false
        stopPlayback()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        var str = ""
        prepared = false
        // For what = MEDIA_ERROR_SERVER_DIED and extra = 0, the logged text is "MEDIA ERROR SERVER
        // DIED 0".
        when (what) {
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> str += "MEDIA ERROR UNKNOWN "
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> str += "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK "
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> str += "MEDIA ERROR SERVER DIED "
            else -> return true
        }
        Logger.debug("SMTInboxAudioPlayerService", "$str$extra")
        broadcastError(notification)
        return true
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        prepared = true
        // Passes the same notification back into playNotification, which takes the resume branch
        // and starts playback because prepared is now true.
        notification?.let(this::playNotification)
    }

    override fun onSeekComplete(mp: MediaPlayer) {
    }
}
