/*
 * Tests app inbox storage through DatabaseManager and AppInboxTable on a freshly reset SDK.
 * Messages are inserted with a timestamp, then read back filtered by a status type number, newest
 * first. The test also checks per-type counts, payload updates and clearAll.
 */
package com.pritanor.android.storage

import com.pritanor.android.TestSupport
import com.pritanor.android.api.models.InboxResponse.InboxMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class InboxStorageTest {
    private lateinit var db: DatabaseManager

    @Before
    fun setUp() {
        TestSupport.resetSdk()
        db = DatabaseManager.getInstance(WeakReference(TestSupport.context()))
    }

    /**
     * The date orders the inbox, and the payload defaults to a JSON object holding only the trid.
     */
    private fun add(trid: String, date: Long, status: String = "sent", payload: String = """{"trid":"$trid"}""") =
        db.insert(InboxMessage(trid, "push", status, date, payload))

    @Test
    fun sentMessageIsStoredAsDelivered() {
        add("a", 1)
        // A message inserted with status sent is read back as delivered.
        assertEquals("delivered", db.getInbox(1).single().status)
    }

    @Test
    fun statusesFilterTheInboxNewestFirst() {
        val table = AppInboxTable(DatabaseHelper(TestSupport.context()))
        for (i in 1..4) add("m$i", i.toLong())
        add("bad", 5, "delivered", "not json")
        // Types 2, 3 and 4 mark m2 viewed, m3 clicked and m4 dismissed, as the listings below
        // show. An unknown trid gives false.
        for (type in 2..4) assertTrue(table.updateInboxMessageStatus("m$type", type))
        assertFalse(table.updateInboxMessageStatus("none", 3))
        val ids = { type: Int -> db.getInbox(type).map { it.notificationId + ":" + it.status } }
        // Type 7 lists all four, type 2 drops dismissed, type 3 keeps only clicked, and type 4
        // keeps viewed and delivered. The row whose payload is not JSON is never listed.
        assertEquals(listOf("m4:dismissed", "m3:clicked", "m2:viewed", "m1:delivered"), ids(7))
        assertEquals(listOf("m3:clicked", "m2:viewed", "m1:delivered"), ids(2))
        assertEquals(listOf("m3:clicked"), ids(3))
        assertEquals(listOf("m2:viewed", "m1:delivered"), ids(4))
        // Every count except type 3's is one above its listing, because counting includes the
        // non-JSON row, whose status is delivered.
        assertEquals(listOf(4, 3, 1, 5), listOf(2, 4, 3, 7).map { table.getInboxMessageCount(it) })

        val model = db.getInbox(3).single().apply { payload = """{"trid":"m3","title":"New"}""" }
        table.updateInboxMessagePayload(model)
        // The title comes from the stored payload, so replacing the payload changes the title read
        // back.
        assertEquals("New", db.getInbox(3).single().title)
        db.clearAll()
        assertEquals(0, table.getInboxMessageCount(7))
    }
}
