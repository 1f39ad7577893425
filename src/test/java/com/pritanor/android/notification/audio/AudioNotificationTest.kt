/*
 * Drives the audio notification through its buttons, its content click and its swipe. A stub
 * backend serves a two-byte song, and ShadowMediaPlayer is told the song lasts 60000 ms.
 * Robolectric only records the service start that each press or pending intent makes, so act
 * replays that start into SMTMusicService.onStartCommand. State is then read from the captured
 * MediaPlayer, the last icon set on the RemoteViews and the event ids the backend received.
 */
package com.pritanor.android.notification.audio

import android.app.Application
import android.app.Notification
import android.media.MediaPlayer
import com.pritanor.android.DrawableIds
import com.pritanor.android.R
import com.pritanor.android.TestSupport.await
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.manager
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.press
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.send
import com.pritanor.android.TestSupport.show
import com.pritanor.android.TestSupport.shown
import com.pritanor.backend.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioNotificationTest {
    private lateinit var backend: StubBackend
    private lateinit var url: String
    private var player: MediaPlayer? = null
    /**
     * Built on first use, after setUp has reset the SDK, and then reused for every act in the
     * test.
     */
    private val service by lazy { Robolectric.setupService(SMTMusicService::class.java) }

    @Before
    fun setUp() {
        resetSdk()
        backend = backend()
        url = backend.url() + "media/song.mp3"
        backend.putMedia("song.mp3", byteArrayOf(1, 2))
        // Registers media info for this exact URL as a data source. MediaInfo(60000, 0) gives a
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60000, 0))
        // Keeps the most recently created player, so later assertions see the player from the
        // latest play.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    @After
    fun tearDown() = backend.stop()

    private fun showAudio(sticky: Boolean = false, media: String = url) =
        show("""{"trid":"a1","type":"audio","title":"T","subtitle":"S","mediaUrl":"$media","campaignId":"c1","collapseKey":"k1","sticky":$sticky}""")

    /** Runs the service start the action makes, as Android would. */
    private fun act(action: () -> Unit) {
        action()
        // nextStartedService takes the oldest recorded start intent, which is the one the action
        // just caused. Flags 0 and start id 1 are passed for every replay.
        service.onStartCommand(shadowOf(context() as Application).nextStartedService, 0, 1)
    }

    private fun play() {
        act { press(R.id.playPauseButton) }
        // Waits until the captured player reports playing, rather than assuming the start finished
        // within the call.
        await { player?.isPlaying == true }
    }

    private fun icon() = shown(R.id.playPauseButton, "setImageResource")

    private fun eventIds() = backend.events().map { it.getInt("eventId") }

    @Test
    fun playPauseAndClose() {
        showAudio()
        assertEquals(DrawableIds.play, icon())
        play()
        assertEquals(DrawableIds.pause, icon())
        // The foreground notification the service posted must show the same pause icon as the tray
        // one.
        assertEquals(DrawableIds.pause, shown(R.id.playPauseButton, "setImageResource", shadowOf(service).lastForegroundNotification))
        act { press(R.id.playPauseButton) }
        assertEquals(false to DrawableIds.play, player!!.isPlaying to icon())
        act { press(R.id.closeButton) }
        // Close must both clear the tray and stop the service; the player then ends in State.END,
        // and exactly one event with id 14 reaches the backend.
        assertTrue(notifications().isEmpty() && shadowOf(service).isStoppedBySelf)
        assertEquals(State.END, shadowOf(player).state)
        await { eventIds() == listOf(14) }
    }

    @Test
    fun otherRegionClickAndSwipe() {
        showAudio(sticky = true)
        // A sticky payload leaves FLAG_AUTO_CANCEL clear.
        assertEquals(0, notifications().single().flags and Notification.FLAG_AUTO_CANCEL)
        play()
        // With sticky set, a content click only pauses the player, swaps the icon back to play and
        // reports one event with id 13.
        act { send(notifications().single().contentIntent) }
        assertEquals(State.PAUSED to DrawableIds.play, shadowOf(player).state to icon())
        await { eventIds() == listOf(13) }
        play()
        // The delete intent is kept before cancelAll removes the notification, then sent as a
        // swipe would send it; the player ends.
        val swiped = notifications().single().deleteIntent
        manager().cancelAll()
        act { send(swiped) }
        assertEquals(State.END, shadowOf(player).state)
        showAudio()
        // A non-sticky payload sets FLAG_AUTO_CANCEL, so here a content click ends the player and
        // empties the tray.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notifications().single().flags and Notification.FLAG_AUTO_CANCEL)
        play()
        act { send(notifications().single().contentIntent) }
        assertEquals(State.END, shadowOf(player).state)
        assertTrue(notifications().isEmpty())
        // the swipe, sent in between, added no event
        await { eventIds() == listOf(13, 13) }
    }

    @Test
    fun mediaFailureShowsSimple() {
        showAudio(media = backend.url() + "media/none.mp3")
        val posted = notifications().single()
        // A media URL the stub does not serve makes the audio type fall back to a plain
        // notification with no custom view and the payload title.
        assertNull(posted.contentView)
        assertEquals("T", posted.extras.getString("android.title"))
    }
}
