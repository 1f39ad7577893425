/*
 * Drives the SDK end to end under Robolectric and prints what each stage returns. It seeds
 * preferences and backend data, reads the inbox through InboxManager, triggers background work
 * through WorkManagerHelper, then inspects and presses the posted carousel. The preference writes
 * come first because the fetches that follow depend on them. Each stage ends with
 * TestSupport.await, because callbacks and workers finish on other threads and the prints must see
 * their results.
 */
package com.pritanor.example

import android.app.Notification
import com.pritanor.android.LayoutIds
import com.pritanor.android.R
import com.pritanor.android.TestSupport
import com.pritanor.android.inbox.InboxManager
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.workmgr.WorkManagerHelper
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

/**
 * The host app's part, with Robolectric as Android: it starts the stand-in backend with a few
 * payloads, points the SDK at it, fetches the inbox, lets WorkManager run the PushAmp worker,
 * presses "next" on the carousel that was posted, and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val context = TestSupport.context()
        val backend = TestSupport.backend()
        val store = PreferenceStore.getInstance(context, null)
        store.setString("app_id", "example-app")
        store.setString("smt_user_identity", "reader@example.com")
        store.setString("smt_guid", "device-1")
        // PushAmp asks for what the backend got since this time (in seconds)
        store.setString("smt_pa_request_time", (System.currentTimeMillis() / 1000).toString())

        // Stored under the same identity string as smt_user_identity, so the inbox fetch for that
        // user returns it.
        backend.addInboxItem("reader@example.com", "inbox-1", "push", "sent", System.currentTimeMillis(),
            JSONObject("""{"trid":"inbox-1","type":"simple","title":"Welcome","subtitle":"Your inbox is ready"}"""))
        backend.addPushAmp(JSONObject("""{"trid":"pa-1","type":"simple","title":"Flash sale","subtitle":"Today only"}"""), false)
        // Each item's imageUrl points at media put on the backend just before it, so the image
        // downloads can succeed. For it = 2 the item is titled "Shoe 2" with message "Size 42".
        val items = (1..3).joinToString(",") {
            backend.putMedia("shoe$it.png", byteArrayOf(1))
            """{"imageUrl":"${backend.url()}media/shoe$it.png","text":"new","title":"Shoe $it","message":"Size 4$it","link":"shop://shoe/$it"}"""
        }
        backend.addPushAmp(JSONObject("""{"trid":"pa-2","type":"carousel_landscape","title":"New arrivals","subtitle":"Three picks","items":[$items]}"""), false)

        var inbox: List<NotificationModel>? = null
        // Both outcomes set inbox to a non-null list (empty on failure), so the await below ends
        // on success and on failure alike.
        InboxManager.getInstance(WeakReference(context)).fetchInbox(object : SMTInboxCallback {
            override fun onInboxProgress() = println("inbox: fetching")
            override fun onInboxSuccess(messages: List<NotificationModel>) { inbox = messages }
            override fun onInboxFail() { inbox = emptyList() }
        }, 2)
        TestSupport.await { inbox != null }
        inbox!!.forEach { println("inbox: ${it.title} - ${it.subtitle} (${it.status})") }

        TestSupport.workManager()
        WorkManagerHelper.getInstance().scheduleBackgroundWork(context)
        // One notification is expected for each PushAmp payload added above (pa-1 and pa-2).
        TestSupport.await { TestSupport.notifications().size == 2 }
        TestSupport.notifications().forEach {
            println("posted: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }

        // A local function rather than a value, so each call looks up the notification list as it
        // is at that moment; after pressing next, the carousel and its content view are found
        // again.
        fun carousel() = TestSupport.notifications().first { it.contentView?.layoutId == LayoutIds.carouselLandscape }
        println("carousel shows: ${TestSupport.shown(R.id.itemTitle, "setText", carousel())}")
        TestSupport.press(R.id.nextButton, carousel())
        println("after next: ${TestSupport.shown(R.id.itemTitle, "setText", carousel())}")

        TestSupport.sentEvents(backend).forEach { println("backend got event: $it") }
        backend.stop()
    }
}
