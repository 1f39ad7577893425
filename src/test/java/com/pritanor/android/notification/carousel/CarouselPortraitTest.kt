/*
 * Tests the portrait carousel, which shows two items at once in a left and a right slot. A stub
 * backend serves five one-byte images. Payloads vary in item count, in the items' text field and
 * in extra top-level keys such as sticky or layoutType. Presses go through the shared press
 * helper, and results come from the last text or visibility set on a view and from the link urls
 * of the events the backend received.
 */
package com.pritanor.android.notification.carousel

import android.view.View
import com.pritanor.android.R
import com.pritanor.android.TestSupport.await
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.manager
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.press
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.show
import com.pritanor.android.TestSupport.shown
import com.pritanor.android.notification.NotificationDispatcher
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.backend.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarouselPortraitTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        resetSdk()
        backend = backend()
        (0..4).forEach { backend.putMedia("$it.png", byteArrayOf(1)) }
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * The extra string is spliced in right after subtitle, so it must begin with a comma. Each
     * item's title, message and link follow its index, and all items share the same text.
     */
    private fun payload(count: Int, text: String = "", extra: String = "") = """{"trid":"p1","type":"carousel_portrait","title":"T","subtitle":"S"$extra,"items":[${
        (0 until count).joinToString(",") { """{"imageUrl":"${backend.url()}media/$it.png","text":"$text","title":"I$it","message":"M$it","link":"app://$it"}""" }}]}"""

    /**
     * Joins the left and right titles, so I0 beside I1 reads as I0I1.
     */
    private fun pair() = shown(R.id.leftTitle, "setText").toString() + shown(R.id.rightTitle, "setText")

    private fun visible(vararg ids: Int) = ids.map { shown(it, "setVisibility") == View.VISIBLE }

    private fun urls() = backend.events().map { it.getString("url") }

    @Test
    fun pairsStepByTwoAndCtaTracksRightItem() {
        show(payload(5, "x"))
        assertEquals("T" to "I0I1", shown(R.id.headerText, "setText").toString() to pair())
        val ids = listOf(R.id.nextButton, R.id.nextButton, R.id.nextButton, R.id.previousButton, R.id.previousButton, R.id.previousButton)
        // With five items the pair steps by two and wraps: I0I1, then I2I3, then I4 with I0, then
        // I1I2. Previous walks the same pairs back to I0I1.
        assertEquals(listOf("I2I3", "I4I0", "I1I2", "I4I0", "I2I3", "I0I1"), ids.map { press(it); pair() })
        assertEquals(listOf(true), visible(R.id.leftImage))
        press(R.id.ctaButton)
        assertTrue(notifications().isEmpty())
        await { urls() == listOf("app://1") }
    }

    @Test
    fun autoPlayKeepsItAndPrimaryTracksLeftItem() {
        show(payload(3, extra = ",\"sticky\":true"))
        press(R.id.nextButton)
        press(R.id.primaryButton)
        press(R.id.ctaButton)
        assertEquals("I2I0", pair())
        await { urls() == listOf("app://2", "app://0") }
    }

    @Test
    fun fewItemsHideArrowsAndCta() {
        show(payload(2))
        // Two items fill one pair, so both arrows are hidden while the CTA and left image stay
        // visible; a single item hides the CTA as well.
        assertEquals(listOf(false, false, true, true), visible(R.id.previousButton, R.id.nextButton, R.id.ctaButton, R.id.leftImage))
        manager().cancelAll()
        show(payload(1))
        assertEquals(listOf(false, false, false), visible(R.id.previousButton, R.id.nextButton, R.id.ctaButton))
    }

    @Test
    fun layoutTypeOneShowsWithoutDownloading() {
        // Calls the dispatcher directly with layoutType 1 and source 3 instead of using the show
        // helper. The first pair, the next arrow and the left image still appear.
        NotificationDispatcher(NotificationDisplayer()).showNotification(context(), payload(3, "x", ",\"layoutType\":1"), 3)
        assertEquals("I0I1" to listOf(true, true), pair() to visible(R.id.nextButton, R.id.leftImage))
    }
}
