/*
 * Tests scheduled push notifications that are armed as exact alarms. Payloads reach
 * SMTAlarmService either directly through enqueue or through PayloadParser. The JobSystem shadow
 * runs queued jobs on demand, and ShadowAlarmManager lists the alarms that were set. A fired alarm
 * is replayed into SMTScheduledPNReceiver to show its notification. The tests also cover replacing
 * the alarm for a shared collapse key, deleting cached media, and re-arming after boot or snooze
 * without events or smt_pushamp work.
 */
package com.pritanor.android.notification.services

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import com.pritanor.android.JobSystem
import com.pritanor.android.TestSupport.await
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.sentEvents
import com.pritanor.android.TestSupport.workManager
import com.pritanor.android.network.FileStore
import com.pritanor.android.notification.NotificationStore
import com.pritanor.android.notification.PayloadParser
import com.pritanor.android.notification.SMTScheduledPNReceiver
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.utils.NetcoreUtils
import com.pritanor.backend.StubBackend
import java.io.File
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobSystem::class])
class AlarmServiceTest {
    private lateinit var backend: StubBackend
    private lateinit var work: WorkManager

    @Before
    fun setUp() {
        resetSdk()
        backend = backend()
        // Grants exact-alarm permission before any alarm is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        work = workManager()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Builds a simple payload scheduled at 10:00 on the given day. The collapse key defaults to
     * the trid, and more is appended after publishedDate, so it must start with a comma.
     */
    private fun pn(trid: String, day: String, key: String = trid, more: String = "") =
        """{"trid":"$trid","type":"simple","title":"T$trid","collapseKey":"$key","scheduledDate":"$day 10:00:00","publishedDate":"2029-01-01 10:00:00"$more}"""

    /**
     * Passes the parsed model, forced to notification id id, together with the raw payload. flag
     * names an extra that is set to true, such as the snooze marker.
     */
    private fun enqueue(payload: String, id: Int, flag: String = "") = SMTAlarmService.enqueue(context(), Intent()
        .putExtra("notif_data", NotificationStore().parse(payload, 1)!!.apply { notifId = id })
        .putExtra("payload", payload).putExtra(flag, true))

    private fun alarms() = shadowOf(context().getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @Test
    fun enqueuedModelGetsAnExactAlarmThatShowsIt() {
        val payload = pn("a1", "2030-05-01")
        enqueue(payload, 7)
        JobSystem.run()
        val alarm = alarms().single()
        // The alarm fires at the scheduled time, may fire while idle and is exact. Its pending
        // intent uses the notification id 7 as its request code.
        assertEquals(NetcoreUtils.dateToMillis("2030-05-01 10:00:00"), alarm.triggerAtTime)
        assertTrue(alarm.allowWhileIdle && alarm.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT)
        assertEquals(7, shadowOf(alarm.operation).requestCode)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(SMTScheduledPNReceiver::class.java.name, fired.component!!.className)
        // The saved intent is handed to the receiver directly, as the alarm would deliver it.
        SMTScheduledPNReceiver().onReceive(context(), fired)
        assertEquals("Ta1", notifications().single().extras.getString("android.title"))
        await { backend.events().isNotEmpty() }
        // The single event has id 1 and reports trid a1 and source 1.
        assertEquals(listOf(1, "a1", 1), listOf("eventId", "trid", "source").map { backend.events().single().get(it) })
        // Showing the alarmed notification also leaves exactly one smt_pushamp unique work entry.
        assertEquals(1, work.getWorkInfosForUniqueWork("smt_pushamp").get().size)
    }

    @Test
    fun secondEnqueueForTheIdReplacesTheAlarmClearsMediaAndMarksTheOthers() {
        // The audio and carousel payloads share collapse key k and carry media URLs that are never
        // fetched.
        val audio = pn("a1", "2030-05-01", "k", ""","type":"audio","mediaUrl":"http://m/a.mp3"""")
        val carousel = pn("c1", "2030-05-01", "k", ""","type":"carousel_portrait","items":[{"imageUrl":"http://m/c.png"}]""")
        val files = listOf(File(NetcoreUtils.getMediaFilePath(context(), "http://m/a.mp3")),
            FileStore.getFile(context(), "http://m/c.png", FileStore.imageType, true))
        // Media files are written beforehand where the audio path and the image cache put them, so
        // their removal can be observed.
        files.forEach { it.writeText("media") }
        PayloadParser().parsePayloads(context(), listOf(carousel, audio), 1, false)
        JobSystem.run()
        val db = DatabaseManager.getInstance(WeakReference(context()))
        // Both rows share key k, yet only a1, the later one parsed, is listed.
        assertEquals(listOf("a1"), db.getNotifications("x", "k")!!.map { it.content.notificationId })
        val later = pn("a2", "2030-06-01", "k")
        PayloadParser().parsePayloads(context(), listOf(later), 1, false)
        JobSystem.run()
        // The later payload for k leaves one alarm, set for the June date and carrying the new
        // payload.
        val alarm = alarms().single()
        assertEquals(NetcoreUtils.dateToMillis("2030-06-01 10:00:00"), alarm.triggerAtTime)
        assertEquals(later, shadowOf(alarm.operation).savedIntent.getStringExtra("notification_data"))
        // Replacing the alarm deleted both media files, and getNotifications then lists nothing
        // for a2 under k.
        assertTrue(files.none { it.exists() })
        assertNull(db.getNotifications("a2", "k"))
    }

    @Test
    fun bootAndSnoozeRearmWithoutEventOrWork() {
        // b1 is scheduled in the future and p1 in the past; only b1 is expected back among the
        // re-armed alarms.
        PayloadParser().parsePayloads(context(), listOf(pn("b1", "2030-05-01"), pn("p1", "2020-05-01")), 1, true)
        JobSystem.run()
        val manager = context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarms().forEach { manager.cancel(it.operation); it.operation!!.cancel() } // as a restart drops them
        context().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast is delivered on the main looper, which is idled so its receivers run
        // before the snooze enqueue.
        shadowOf(Looper.getMainLooper()).idle()
        // The snooze flag makes the new alarm's intent carry is_snoozed_notification true, as the
        // pairs below check.
        enqueue(pn("z1", "2030-05-02"), 2, "is_notification_snoozed")
        JobSystem.run()
        val set = alarms().map { shadowOf(it.operation).savedIntent.run { getStringExtra("notification_data") to getBooleanExtra("is_snoozed_notification", false) } }
        assertEquals(listOf(pn("b1", "2030-05-01") to false, pn("z1", "2030-05-02") to true), set)
        // Neither re-arming path sends an event or queues smt_pushamp work.
        assertEquals(listOf<String>(), sentEvents(backend))
        assertTrue(work.getWorkInfosForUniqueWork("smt_pushamp").get().isEmpty())
    }
}
