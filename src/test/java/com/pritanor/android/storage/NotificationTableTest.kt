/*
 * Tests the pushNotification table through DatabaseManager and NotificationTable. It covers plain
 * inserts, media notifications with schedule fields, click flags and deletion by age. It also
 * covers presence checks on prefixed or piped trids, the upgrade of a version 1 table, and
 * scheduled rows grouped by collapse key. The row helper reads columns with a raw SELECT, so
 * stored values are checked without the table's own getters.
 */
package com.pritanor.android.storage

import android.database.sqlite.SQLiteDatabase
import com.pritanor.android.TestSupport
import com.pritanor.android.notification.NotificationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotificationTableTest {
    private lateinit var db: DatabaseManager
    /**
     * Lazy, so the helper is built only after setUp has reset the SDK.
     */
    private val table by lazy { NotificationTable(DatabaseHelper(TestSupport.context())) }

    @Before
    fun setUp() {
        TestSupport.resetSdk()
        db = DatabaseManager.getInstance(WeakReference(TestSupport.context()))
    }

    private fun p(trid: String) = """{"trid":"$trid"}"""

    private fun media(trid: String, extra: String, id: Int = 0) {
        val payload = """{"trid":"$trid"$extra}"""
        // Parses the payload with source 1 and stamps schedule status s and the given notifier id
        // on the model before the media insert.
        db.insertMediaNotification(trid, payload, 1, NotificationStore().parse(payload, 1)!!.apply { scheduleStatus = "s"; notifId = id })
    }

    /**
     * day fills the last digit of the published date, so a higher day means a newer row within a
     * key.
     */
    private fun sched(trid: String, key: String, day: Int) = media(trid, ""","collapseKey":"$key","publishedDate":"2026-01-0$day 10:00:00"""")

    /**
     * The trid is pasted into the SQL, so it must not contain a quote. Returns every selected
     * column as a string, or null when no row matches.
     */
    private fun row(trid: String, columns: String) = table.rawQuery("SELECT $columns FROM pushNotification WHERE tr_id = '$trid'")
        .use { c -> if (c.moveToFirst()) (0 until c.columnCount).map { c.getString(it) } else null }

    @Test
    fun insertedNotificationIsFound() {
        db.insertNotification("t1", p("t1"), 1)
        assertTrue(db.isNotificationPresent("t1", 1))
        // The first insert into a reset table gets row id 1.
        assertEquals(1, db.getNotificationRowId("t1"))
    }

    @Test
    fun recordsKeepScheduleFieldsAndFlags() {
        media("s1", ""","scheduledDate":"2026-01-02 03:04:05","ttl":"x","collapseKey":"k","publishedDate":"2026-01-01 10:00:00"""", 7)
        media("s2", ""","collapseKey":"k2"""")
        // published_date is expected as epoch millis, parsed here with the same pattern in the
        // default time zone.
        val ms = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2026-01-01 10:00:00")!!.time.toString()
        assertEquals(listOf("2026-01-02 03:04:05", "s", "x", "k", ms), row("s1", "scheduled_date, schedule_status, ttl, collapse, published_date"))
        // s2 has no scheduledDate and is not stored at all.
        assertNull(row("s2", "*"))
        // Looking up the notifier id by collapse key gives 7 for s1's key and 0 for k2, which has
        // no row.
        assertEquals(listOf(7, 0), listOf("k", "k2").map { db.getNotifierId(it) })

        table.updateNotificationFlag("s1", "isClicked", true)
        assertTrue(table.isNotificationClicked("s1"))
        db.insertNotification("o5", p("o5"), 5)
        db.insertNotification("o10", p("o10"), 10)
        assertFalse(table.isNotificationClicked("o5"))
        // An insert with source 5 reads back as 1, while source 10 stays 10.
        assertEquals(listOf(1, 10), listOf("o5", "o10").map { table.getNotificationById(it).sourceType })
        assertNull(table.getNotificationById("none"))
        // o5 is the second row inserted after s1; a trid with no match gives 0.
        assertEquals(listOf(2, 0), listOf("o5", "none").map { table.getRowIdByTrid(it) })

        // Rows whose time is at or below the cutoff are deleted: a cutoff of time - 1 keeps o5,
        // and a cutoff of time removes it.
        val time = row("o5", "time")!![0].toLong()
        table.deleteNotificationsOlderThan(time - 1)
        assertTrue(db.isNotificationPresent("o5", 1))
        table.deleteNotificationsOlderThan(time)
        assertFalse(db.isNotificationPresent("o5", 1))
    }

    @Test
    fun presenceFollowsTheIdForm() {
        listOf("t1" to 1, "AR-t3" to 1, "t2|c5" to 10).forEach { db.insertNotification(it.first, p(it.first), it.second) }
        val asked = listOf("AR-t1" to 1, "IR-t1" to 3, "ar-t1" to 1, "AR-t9" to 3, "AR-t3" to 1,
            "t2|c6" to 10, "t1" to 10, "AR-t1" to 10, "t2" to 1)
        // Upper-case AR- and IR- prefixes match the stored t1 for sources 1 and 3, but a
        // lower-case prefix does not. For source 10, t2|c6 matches the stored t2|c5 while AR-t1
        // does not, and a bare t2 with source 1 does not match it.
        assertEquals(listOf(true, true, false, false, true, true, true, false, false),
            asked.map { db.isNotificationPresent(it.first, it.second) })
    }

    @Test
    fun versionOneTableIsUpgraded() {
        // Creates the database file by hand with the older schema, which has no schedule columns,
        // and marks it version 1 before DatabaseHelper first opens it.
        val file = TestSupport.context().getDatabasePath("smt_sdk.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE pushNotification (tr_id TEXT PRIMARY KEY, payload TEXT NOT NULL, source TEXT NOT NULL, isDismissed INTEGER NOT NULL DEFAULT 0, isClicked INTEGER NOT NULL DEFAULT 0, isDisplayedOnTray INTEGER NOT NULL DEFAULT 0, time LONG NOT NULL, notif_id INTEGER NOT NULL DEFAULT 0)")
            it.version = 1
        }
        // The insert after the upgrade stores schedule_status and ttl, which shows the upgrade
        // added those columns.
        media("u1", ""","ttl":"x","collapseKey":"k","publishedDate":"2026-01-01 10:00:00"""", 4)
        assertEquals(4, db.getNotifierId("k"))
        assertEquals(listOf("s", "x"), row("u1", "schedule_status, ttl"))
    }

    @Test
    fun scheduledRowsFollowStatusAndCollapseKey() {
        db.insertNotification("n1", p("n1"), 1)
        // With no row marked, the query returns null rather than an empty list.
        assertNull(table.getScheduledNotifications())
        table.updateScheduledPnStatus("n1", "s")
        sched("a1", "k", 1)
        sched("a2", "k", 2)
        // Asking with a1 and key k lists only the other row for k, a2.
        assertEquals(listOf("a2"), db.getNotifications("a1", "k")!!.map { it.content.notificationId })
        db.updateNotificationStatus("a1", "k")
        assertNull(db.getNotifications("a1", "k"))
        // After a1 is updated, the scheduled list holds n1, marked s directly, and a1, but not a2.
        assertEquals(setOf("n1", "a1"), table.getScheduledNotifications()!!.map { it.content.notificationId }.toSet())
    }

    @Test
    fun updatedPnGivesTheLatestRowPerKey() {
        sched("q1", "a'b", 1)
        sched("q2", "a'b", 3)
        sched("q3", "a'b", 2)
        sched("e1", "", 1)
        sched("z1", "z", 1)
        // The keys are passed as a ready-made SQL list with the quote in a'b doubled. For a'b the
        // newest published date wins, q2 on day 3; the empty key gives e1, and z is not asked for.
        assertEquals(setOf("q2", "e1"), db.getMediaNotifications("'a''b', ''")!!.map { it.notificationId }.toSet())
    }
}
