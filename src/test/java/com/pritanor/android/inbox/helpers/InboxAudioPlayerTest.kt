/*
 * Exercises InboxAudioPlayer against Robolectric's ShadowMediaPlayer and AudioManager. setUp
 * registers a 5000 ms media file with a 50 ms preparation delay and records every player created,
 * set to fail on calls in an invalid state. It also collects LocalBroadcastManager intents sent
 * under the message's trid m1. Tests advance the main looper by set amounts, so preparation,
 * progress and completion happen at known moments, and check both player states and the type
 * extras broadcast along the way.
 */
package com.pritanor.android.inbox.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.TestSupport.context
import com.pritanor.android.notification.NotificationStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class InboxAudioPlayerTest {
    private val message = NotificationStore().parse("""{"trid":"m1","type":"audio","mediaUrl":"http://m/a.mp3"}""", 3)!!
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val got = mutableListOf<Intent>()
    /**
     * The type code of every received broadcast, read as 0 when the extra is missing.
     */
    private val types get() = got.map { it.getIntExtra(SMTInboxAudioPlayerService.typeKey, 0) }
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://m/a.mp3"), ShadowMediaPlayer.MediaInfo(5000, 50))
        // ASSERT makes any call in a wrong state throw, so the test fails if the player is started
        // or sought before it is prepared.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT
            players.add(shadow)
        }
        // The filter's action is the trid, so only broadcasts about message m1 are collected.
        LocalBroadcastManager.getInstance(context()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                got.add(intent)
            }
        }, IntentFilter("m1"))
    }

    @Test
    fun playsOnFocusPausesResumesSeeksWhenPreparedAndStops() {
        val audio = InboxAudioPlayer(context())
        audio.playNotification(message)
        // Seeking before the 50 ms preparation ends must not reach the player early, or ASSERT
        // would throw.
        audio.seekTo(900)
        // 250 ms covers preparation plus some playback, so the position broadcast is above zero.
        looper.idleFor(Duration.ofMillis(250))
        val player = players.single()
        assertEquals(State.STARTED, player.state)
        // distinct keeps the order of first appearance: type 2 comes first, then type 1, each
        // possibly several times.
        assertEquals(listOf(2, 1), types.distinct())
        assertEquals(5000, got.last().getIntExtra(SMTInboxAudioPlayerService.durationKey, 0))
        assertTrue(got.last().getIntExtra(SMTInboxAudioPlayerService.positionKey, 0) > 0)
        audio.pauseIfCurrent(message)
        assertEquals(State.PAUSED, player.state)
        got.clear()
        // Playing the same message again resumes the existing player. No new player is created,
        // only type 2 is broadcast, and the seek applies at once, leaving the raw position at 900.
        audio.playNotification(message)
        audio.seekTo(900)
        looper.idle()
        assertEquals(State.STARTED, player.state)
        assertEquals(listOf(2), types)
        assertEquals(900, player.currentPositionRaw)
        audio.pauseIfCurrent(message)
        // Stopping releases the player into END and broadcasts type 3.
        audio.stopPlayback()
        looper.idle()
        assertEquals(3, types.last())
        assertEquals(State.END, player.state)
    }

    @Test
    fun repeatedPlayDuckingAndCompletionReleaseAndRestore() {
        val audio = InboxAudioPlayer(context())
        audio.playNotification(message)
        // A second play of the same message before preparation ends releases the first player and
        // creates a second one that starts.
        audio.playNotification(message)
        looper.idleFor(Duration.ofMillis(250))
        val (first, second) = players
        assertEquals(State.END to State.STARTED, first.state to second.state)
        val volumes = listOf(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_GAIN)
            .map { audio.onAudioFocusChange(it); second.leftVolume }
        assertEquals(listOf(0.1f, 1.0f), volumes)
        // Six seconds pass the 5000 ms duration, so playback completes, releasing the player and
        // broadcasting type 3 as stopping does.
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(State.END to 3, second.state to types.last())
    }

    @Test
    fun refusedFocusAndMediaErrorBroadcastErrors() {
        val manager = shadowOf(context().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // A refused focus request must broadcast type 4 without any MediaPlayer being created.
        manager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        InboxAudioPlayer(context()).playNotification(message)
        looper.idle()
        assertEquals(listOf(4), types)
        assertTrue(players.isEmpty())
        manager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        InboxAudioPlayer(context()).playNotification(message)
        looper.idleFor(Duration.ofMillis(100))
        // A server-died error from the second, prepared player also leads to a type 4 broadcast.
        players.single().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        looper.idle()
        assertEquals(4, types.last())
    }
}
