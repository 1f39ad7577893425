package com.pritanor.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.pritanor.android.event.EventManager
import com.pritanor.android.inbox.InboxManager
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.preferences.PreferenceStore
import com.pritanor.android.storage.DatabaseManager
import com.pritanor.backend.StubBackend
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared test steps: a fresh SDK per test, the stand-in backend, and waiting for the SDK's threads.
 */
object TestSupport {

    fun context(): Context = RuntimeEnvironment.getApplication()

    /** Drops the SDK's singletons, which would keep an earlier test's application. */
    fun resetSdk() {
        listOf(DatabaseManager::class.java, EventManager::class.java, InboxManager::class.java,
            Smartech::class.java, AudioNotification::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Starts the stand-in backend and points the SDK at it. */
    fun backend(): StubBackend {
        val backend = StubBackend.start()
        val store = PreferenceStore.getInstance(context(), null)
        store.setString("SMT_BASE_URL", backend.url())
        store.setString("SMT_BASE_URL_PUSHAMP", backend.url())
        return backend
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun notifications(): List<Notification> =
        shadowOf(context().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
}
