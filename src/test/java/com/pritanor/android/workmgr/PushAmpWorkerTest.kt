/*
 * Tests the periodic smt_pushamp worker against a stub backend that answers with push-amp settings
 * and payloads, each flagged as scheduled or not. setUp zeroes smt_pa_request_time, which a
 * successful run changes. It also installs a listener that records trid plus source for every
 * payload it receives. Runs schedule the unique work and idle the main looper, and JobSystem runs
 * queued jobs. Results are read from the tray, the database, preferences, alarms and the backend's
 * events.
 */
package com.pritanor.android.workmgr

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pritanor.android.JobSystem
import com.pritanor.android.Smartech
import com.pritanor.android.TestSupport.await
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.workManager
import com.pritanor.android.listeners.SMTNotificationListener
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.android.utils.NetcoreUtils
import com.pritanor.backend.StubBackend
import java.lang.ref.WeakReference
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
class PushAmpWorkerTest {
    private lateinit var backend: StubBackend
    /**
     * The getters fetch the instance again on each use, since resetSdk may have replaced it.
     */
    private val prefs get() = PreferenceStore.getInstance(context(), null)
    private val received = mutableListOf<String>()
    private val db get() = DatabaseManager.getInstance(WeakReference(context()))
    private lateinit var work: WorkManager

    @Before
    fun setUp() {
        resetSdk()
        backend = backend()
        prefs.setString("smt_pa_request_time", "0")
        work = workManager()
        Smartech.getInstance(WeakReference(context())).setNotificationListener(object : SMTNotificationListener {
            override fun onNotificationReceived(payload: String, source: Int) {
                // Records the trid followed by the source, so p0 from source 3 becomes p03.
                received.add(JSONObject(payload).getString("trid") + source)
            }
        })
    }

    @After
    fun tearDown() = backend.stop()

    private fun pn(trid: String, more: String = "") = JSONObject("""{"trid":"$trid","type":"simple","title":"T$trid"$more}""")

    private fun run() {
        // Cancelling first means each run enqueues a new work item, and idling the main looper
        // lets pending main-thread work finish.
        WorkManagerHelper.getInstance().cancelPushAmpWorker(context())
        WorkManagerHelper.getInstance().scheduleBackgroundWork(context())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun info() = work.getWorkInfosForUniqueWork("smt_pushamp").get().single()

    @Test
    fun scheduledWorkerShowsPushAmpNotifications() {
        backend.addPushAmp(pn("p1", ""","campaignId":"c9""""), false)
        backend.setPushAmp(true, 30)
        WorkManagerHelper.getInstance().scheduleBackgroundWork(context())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Tp1", notifications().single().extras.getString("android.title"))
        assertEquals(WorkInfo.State.ENQUEUED, info().state)
        assertTrue(db.isNotificationPresent("p1", 3))
        // The answer's enabled flag and interval 30 land in paEnabled and paInterval, and the
        // request time moves off 0.
        assertTrue(prefs.getBoolean("paEnabled", false))
        assertEquals(30, prefs.getInt("paInterval"))
        assertNotEquals("0", prefs.getString("smt_pa_request_time"))
        // Without is_notification_listener_enabled set, the listener receives nothing.
        assertEquals(listOf<String>(), received)
        await { backend.events().isNotEmpty() }
        val event = backend.events().single()
        // The single event has id 1 and carries trid p1, source 3 and campaign id c9.
        assertEquals(listOf(1, "p1", 3, "c9"), listOf("eventId", "trid", "source", "campaignId").map { event.get(it) })
    }

    @Test
    fun newShownStoredSkippedMediaLastScheduledAlarmedInOrder() {
        prefs.setInt("is_notification_listener_enabled", 1)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // p0 is already stored with source 3 before the run, so its pushed copy is not shown
        // again.
        db.insertNotification("p0", pn("p0").toString(), 3)
        val media = ""","type":"big_image","mediaUrl":"http://m/a.png","collapseKey":"k","scheduledDate":"2030-01-01 10:00:00","publishedDate":"2030-01-01 09:00:00""""
        listOf(pn("m1", media), pn("p0"), pn("p2")).forEach { backend.addPushAmp(it, false) }
        listOf("s2" to "2031-01-02", "s1" to "2031-01-01").forEach { (trid, day) ->
            backend.addPushAmp(pn(trid, ""","scheduledDate":"$day 08:00:00","publishedDate":"$day 07:00:00""""), true)
        }
        backend.addPushAmp(pn("s0", ""","publishedDate":"2031-01-01 07:00:00""""), true)
        run()
        JobSystem.run()
        val shown = (context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
        // Sorted by id, p2 comes before m1, so the media notification gets the higher id although
        // it was listed first.
        assertEquals(listOf("Tp2", "Tm1"), shown.sortedBy { it.id }.map { it.notification.extras.getString("android.title") })
        // The listener gets the three unscheduled payloads in order, p0 included.
        assertEquals(listOf("m13", "p03", "p23"), received)
        // Every scheduled entry is stored, s0 too although it has no scheduledDate.
        assertTrue(listOf("m1", "p2", "s0", "s1", "s2").all { db.isNotificationPresent(it, 3) })
        val alarms = shadowOf(context().getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Ordered by request code, the alarms fire at 08:00 on s1's day, then on s2's, so s1 gets
        // the lower code although s2 was listed first.
        assertEquals(listOf("2031-01-01", "2031-01-02").map { NetcoreUtils.dateToMillis("$it 08:00:00") },
            alarms.sortedBy { shadowOf(it.operation).requestCode }.map { it.triggerAtTime })
    }

    @Test
    fun disabledAnswerCancelsTheWorkAndTheNextRunFails() {
        backend.setPushAmp(false, 20)
        run()
        // A disabled answer stores paEnabled false and leaves the unique work cancelled.
        assertFalse(prefs.getBoolean("paEnabled", true))
        val first = info()
        assertEquals(WorkInfo.State.CANCELLED, first.state)
        backend.setPushAmp(true, 15)
        backend.addPushAmp(pn("p1"), false)
        run()
        // A new work item is created, yet it also ends cancelled, paEnabled stays false and
        // nothing is shown, though the backend now answers enabled.
        assertNotEquals(first.id, info().id)
        assertEquals(WorkInfo.State.CANCELLED, info().state)
        assertFalse(prefs.getBoolean("paEnabled", true))
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun notificationsOffOrOptedOutShowNothing() {
        backend.addPushAmp(pn("p1"), false)
        backend.setPushAmp(true, 30)
        val manager = shadowOf(context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The first run happens with notifications turned off at the system level.
        manager.setNotificationsEnabled(false)
        run()
        manager.setNotificationsEnabled(true)
        // The second run happens opted out; it still stores interval 40, but the request time
        // stays 0 and neither run shows anything.
        prefs.setBoolean("opt_in_out_pn", false)
        backend.setPushAmp(true, 40)
        run()
        assertTrue(notifications().isEmpty())
        assertEquals("0", prefs.getString("smt_pa_request_time"))
        assertEquals(40, prefs.getInt("paInterval"))
    }
}
