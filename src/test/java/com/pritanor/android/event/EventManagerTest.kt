/*
 * Checks the exact JSON StubBackend receives for each EventManager call, with fields taken from
 * the call's arguments and timestamps removed by sentEvents. The expected list follows the order
 * of the calls.
 */
package com.pritanor.android.event

import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.sentEvents
import com.pritanor.android.notification.NotificationStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventManagerTest {

    @Test
    fun backendReceivesEachEventWithItsFields() {
        resetSdk()
        val backend = backend()
        val events = EventManager.getInstance(context())
        val data = hashMapOf("k" to "v")
        // This call, whose last argument is false, has no entry in the expected list, so the test
        // requires it to send nothing to the backend.
        events.trackEvent("t0", 1, "link0", 0, data, false)
        events.trackEvent("t1", 3, "link1", 2, data, true)
        events.trackAction("c1", "k1", "Play", "promo", data, 1)
        events.trackClick("c1", "k1", "promo", 1)
        events.track("t2", null, 1)
        events.recordNotificationEvent("t3", "p3", 3, NotificationStore().parse("""{"campaignId":"c3"}""", 3)!!)
        // Each method yields its own eventId, e.g. trackAction 13 and trackClick 14. track with
        // null data omits the data field. recordNotificationEvent adds the parsed campaignId to
        // the trid, payload and source.
        assertEquals(listOf(
            """{"eventId":2,"trid":"t1","eventType":3,"url":"link1","position":2,"data":{"k":"v"}}""",
            """{"eventId":13,"campaignId":"c1","pushId":"k1","campaignType":"promo","playbackType":1,"label":"Play","data":{"k":"v"}}""",
            """{"eventId":14,"campaignId":"c1","pushId":"k1","campaignType":"promo","playbackType":1}""",
            """{"eventId":1,"trid":"t2"}""",
            """{"eventId":1,"trid":"t3","payload":"p3","source":3,"campaignId":"c3"}"""), sentEvents(backend))
        backend.stop()
    }
}
