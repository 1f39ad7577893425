package com.pritanor.android

import android.app.NotificationManager
import android.content.Context
import com.pritanor.android.notification.NotificationDispatcher
import com.pritanor.android.notification.NotificationDisplayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationDispatcherTest {

    @Test
    fun plainPayloadIsPosted() {
        val context: Context = RuntimeEnvironment.getApplication()
        val payload = """{"trid":"t1","type":"simple","title":"Sale","subtitle":"Half price"}"""

        NotificationDispatcher(NotificationDisplayer()).showNotification(context, payload, 1)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Sale", posted.extras.getString("android.title"))
        assertEquals("Half price", posted.extras.getString("android.text"))
    }
}
