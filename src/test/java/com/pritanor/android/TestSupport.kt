/*
 * Shared Robolectric helpers. Tests reset the SDK's static state, start a StubBackend and point
 * the SDK's base URLs at it, then drive the SDK and wait on the main looper with await. The
 * notification helpers read what the SDK posted by reflecting into the RemoteViews actions of the
 * content view. press and send deliver click PendingIntents straight to the SDK's action receiver.
 * sentEvents and workManager give tests a fixed view of event delivery and of WorkManager.
 */
package com.pritanor.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pritanor.android.api.ApiClient
import com.pritanor.android.event.EventManager
import com.pritanor.android.inbox.InboxManager
import com.pritanor.android.notification.NotificationDispatcher
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.backend.StubBackend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor

/**
 * Shared test steps: a fresh SDK per test, the stand-in backend, and waiting for the SDK's threads.
 */
object TestSupport {

    fun context(): Context = RuntimeEnvironment.getApplication()

    /**
     * Drops the SDK's singletons, which would keep an earlier test's application, and the request
     * thread, which may still wait on an earlier test's stopped backend.
     */
    fun resetSdk() {
        listOf(DatabaseManager::class.java, EventManager::class.java, InboxManager::class.java,
            Smartech::class.java, AudioNotification::class.java, ApiClient::class.java).forEach {
            // Each listed class must keep its singleton in a static field named instance, or
            // getDeclaredField throws. Setting it to null makes the next getInstance build afresh
            // with this test's application.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        JobSystem.reset()
    }

    /** Starts the stand-in backend and points the SDK at it. */
    fun backend(): StubBackend {
        val backend = StubBackend.start()
        val store = PreferenceStore.getInstance(context(), null)
        // Both base URL keys point at the backend, so requests of either kind reach it.
        store.setString("SMT_BASE_URL", backend.url())
        store.setString("SMT_BASE_URL_PUSHAMP", backend.url())
        return backend
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            // check throws IllegalStateException with this message once five seconds pass, failing
            // the test instead of looping forever.
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Idling runs work posted to the main thread, while the sleep gives background threads
            // time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun manager() = context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun notifications(): List<Notification> = shadowOf(manager()).allNotifications

    /** Shows the payload as SMTPushAmpWorker does and waits for it to be posted. */
    fun show(payload: String) {
        NotificationDispatcher(NotificationDisplayer()).showNotification(context(), payload, 3)
        // Returns as soon as any notification is posted, so a call made while one is already
        // showing does not wait at all.
        await { notifications().isNotEmpty() }
    }

    /** The last value the notification's content view gives view [id] through [method], e.g. "setText". */
    fun shown(id: Int, method: String, n: Notification = notifications().single()): Any? =
        actions(n).last { it.javaClass.simpleName == "ReflectionAction" && field(it, "mViewId") == id && field(it, "mMethodName") == method }
            .let { field(it, "mValue") }

    /** Presses view [id] of the notification's content view. */
    fun press(id: Int, n: Notification = notifications().single()) =
        send(actions(n).first { it.javaClass.simpleName == "SetOnClickResponse" && field(it, "mViewId") == id }
            .let { field(field(it, "mResponse")!!, "mPendingIntent") as PendingIntent })

    /** Delivers the PendingIntent's broadcast, parcelled as Android delivers it. */
    fun send(intent: PendingIntent) {
        // The intent goes through a Parcel, so the receiver gets a copy with its extras
        // unparcelled as on a device, not the Intent object the SDK built.
        val parcel = Parcel.obtain()
        shadowOf(intent).savedIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The broadcast goes straight to a new SMTPNActionReceiver; no other receiver sees it.
        SMTPNActionReceiver().onReceive(context(), Intent.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun actions(n: Notification) = field(n.contentView, "mActions") as List<Any>

    /**
     * Walks from the object's class up its superclasses and takes the first declared field with
     * that name, so fields held by a parent class are found too. firstNotNullOf throws when no
     * class declares it.
     */
    private fun field(o: Any, name: String): Any? = generateSequence<Class<*>>(o.javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(o)

    /** The events the backend got before a marker sent now, so after every earlier send of the SDK. */
    fun sentEvents(backend: StubBackend): List<String> {
        EventManager.getInstance(context()).track("mark", null, 0)
        await { backend.events().any { it.optString("trid") == "mark" } }
        // dropLast removes the marker itself. The time field is removed so expected JSON needs no
        // clock; apply returns the backend's own objects, now changed.
        return backend.events().dropLast(1).map { it.apply { remove("time") }.toString() }
    }

    /** WorkManager running its work on the calling thread; drops an earlier test's instance. */
    fun workManager(): WorkManager {
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // Both static instances are cleared because WorkManager.initialize throws when an
            // instance already exists.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // Runs each task on the calling thread, both as executor and as task executor, so work
        // enqueued in a test has run before the enqueue call returns.
        val now = Executor { it.run() }
        WorkManager.initialize(context(), Configuration.Builder().setExecutor(now).setTaskExecutor(now).build())
        return WorkManager.getInstance(context())
    }
}
