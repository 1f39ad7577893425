/*
 * Tests the landscape carousel with a stub backend serving up to three one-byte images. Presses go
 * through the shared press helper, and results are read from the last text or visibility set on a
 * view. Navigation wraps around the item list, and a click on the item is reported to the backend
 * with its position. The image files cached through FileStore are counted to see when close
 * deletes them.
 */
package com.pritanor.android.notification.carousel

import android.view.View
import com.pritanor.android.R
import com.pritanor.android.TestSupport.await
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.manager
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.press
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.show
import com.pritanor.android.TestSupport.shown
import com.pritanor.android.network.FileStore
import com.pritanor.backend.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarouselLandscapeTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        resetSdk()
        backend = backend()
        (0..2).forEach { backend.putMedia("$it.png", byteArrayOf(1)) }
    }

    @After
    fun tearDown() = backend.stop()

    private fun show(count: Int, sticky: Boolean = false) = show("""{"trid":"l1","type":"carousel_landscape","title":"T","subtitle":"S","sticky":$sticky,"items":[${
        (0 until count).joinToString(",") { """{"imageUrl":"${backend.url()}media/$it.png","title":"I$it","message":"M$it","link":"app://$it"}""" }}]}""")

    private fun item() = shown(R.id.itemTitle, "setText").toString()

    /**
     * Counts only cached files that still exist, so the result drops to zero once close deletes
     * them.
     */
    private fun images() = (0..2).flatMap { FileStore.cachedFiles("${backend.url()}media/$it.png") }.filter { it.exists() }

    @Test
    fun carouselStepsAndTracksItemClick() {
        show(3)
        assertEquals(listOf("T", "I0", "M0"), listOf(R.id.title, R.id.itemTitle, R.id.itemDescription).map { shown(it, "setText").toString() })
        val seen = listOf(R.id.nextButton, R.id.nextButton, R.id.nextButton, R.id.prevButton).map { press(it); item() }
        // Starting from I0, three nexts wrap 0 to 1 to 2 to 0, and one prev then wraps from I0
        // back to I2.
        assertEquals(listOf("I1", "I2", "I0", "I2"), seen)
        press(R.id.itemActionView)
        assertTrue(notifications().isEmpty())
        await { backend.events().isNotEmpty() }
        val event = backend.events().single()
        assertEquals(listOf(2, "app://2", 2), listOf(event.getInt("eventId"), event.getString("url"), event.getInt("position")))
    }

    @Test
    fun autoPlayKeepsItOnClickAndCloseDropsImages() {
        show(3, sticky = true)
        // With sticky set, the item click keeps the notification, which stays on I0, and all three
        // images remain cached.
        press(R.id.itemActionView)
        assertEquals("I0", item())
        assertEquals(3, images().size)
        // Close removes the notification and deletes all three cached images.
        press(R.id.closeButton)
        assertTrue(notifications().isEmpty() && images().isEmpty())
    }

    @Test
    fun oneItemHidesArrowsAndNoneShowsSimple() {
        show(1)
        // A single item hides both arrows but still shows its image, and caches exactly one file.
        assertEquals(View.GONE to View.GONE, shown(R.id.prevButton, "setVisibility") to shown(R.id.nextButton, "setVisibility"))
        assertEquals(View.VISIBLE to 1, shown(R.id.carouselImage, "setVisibility") to images().size)
        manager().cancelAll()
        // An empty items list falls back to a plain notification carrying the payload title.
        show(0)
        val simple = notifications().single()
        assertEquals(null to "T", simple.contentView to simple.extras.getString("android.title"))
    }
}
