/*
 * Drives InboxManager.fetchInbox against a StubBackend holding items for user u1. Each test checks
 * three outputs together: the callback sequence recorded in calls, the inbox rows left in the
 * database, and the refresh broadcasts counted through LocalBroadcastManager. setUp starts from
 * resetSdk, so the singletons reached through prefs, db and InboxManager.getInstance belong to
 * this test's application.
 */
package com.pritanor.android.inbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.TestSupport.await
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.sentEvents
import com.pritanor.android.api.models.InboxResponse
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.backend.StubBackend
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxManagerTest {
    private lateinit var backend: StubBackend
    /**
     * Getters rather than stored values, so each use reaches the current singleton created after
     * resetSdk.
     */
    private val prefs get() = PreferenceStore.getInstance(context(), null)
    private val db get() = DatabaseManager.getInstance(WeakReference(context()))
    /**
     * A CopyOnWriteArrayList, so callbacks delivered on another thread can be added while await
     * polls the size from the test thread.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private var refreshes = 0

    private val callback = object : SMTInboxCallback {
        override fun onInboxProgress() {
            calls.add("progress")
        }

        override fun onInboxSuccess(messages: List<NotificationModel>) {
            calls.add(messages.map { it.notificationId }.toString())
        }

        override fun onInboxFail() {
            calls.add("fail")
        }
    }

    @Before
    fun setUp() {
        resetSdk()
        backend = backend()
        // Items are added for u1, so this identity lets the fetch find them; switching it later
        // shows what an unknown user gets.
        prefs.setString("smt_user_identity", "u1")
        LocalBroadcastManager.getInstance(context()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                refreshes++
            }
        }, IntentFilter("com.smartech.EVENT_INBOX_REFRESH"))
    }

    @After
    fun tearDown() = backend.stop()

    private fun item(trid: String, type: String, status: String, published: Long) =
        backend.addInboxItem("u1", trid, type, status, published, JSONObject("""{"trid":"$trid","title":"T"}"""))

    private fun fetch(type: Int) {
        val before = calls.size
        InboxManager.getInstance(WeakReference(context())).fetchInbox(callback, type)
        // Each fetch must produce exactly two callbacks, progress and then a list or fail, so two
        // new entries mark its end. The extra idle delivers any refresh broadcast, which
        // LocalBroadcastManager posts to the main looper.
        await { calls.size == before + 2 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fetchReplacesTheStoreAndReportsTheMessagesOfTheType() {
        prefs.setInt("is_auto_fetch_location_inbox", 1)
        // A stored row the backend does not have; the assertion below finds it gone, so a fetch
        // replaces the stored inbox rather than merging into it.
        db.insert(InboxResponse.InboxMessage("old", "push", "sent", 3000, """{"trid":"old"}"""))
        item("t1", "push", "sent", 2000)
        item("t2", "inbox", "dismissed", 1000)
        // Type 2 reports only t1, the push item, while getInbox(1) reads back both fetched rows:
        // t1, published at 2000, before t2 at 1000.
        fetch(2)
        assertEquals(listOf("progress", "[t1]"), calls)
        assertEquals(listOf("t1", "t2"), db.getInbox(1).map { it.notificationId })
        // One refresh broadcast, allowed by is_auto_fetch_location_inbox set to 1 above.
        assertEquals(1, refreshes)
        // Only t1's event reaches the backend after the fetch.
        assertEquals(listOf("""{"eventId":1,"trid":"t1"}"""), sentEvents(backend))
    }

    @Test
    fun noRefreshWithoutTheFlagEmptyListKeepsTheStoreErrorFails() {
        item("t1", "push", "sent", 2000)
        fetch(1)
        // The backend holds nothing for u2, yet the callback still reports [t1], so an empty
        // result leaves the stored rows in place and returns them.
        prefs.setString("smt_user_identity", "u2")
        fetch(1)
        // A path the backend does not serve makes the request fail, which must give progress and
        // then fail.
        prefs.setString("SMT_BASE_URL", backend.url() + "gone/")
        fetch(1)
        assertEquals(listOf("progress", "[t1]", "progress", "[t1]", "progress", "fail"), calls)
        // No refresh across all three fetches, since is_auto_fetch_location_inbox is never set in
        // this test.
        assertEquals(0, refreshes)
    }
}
