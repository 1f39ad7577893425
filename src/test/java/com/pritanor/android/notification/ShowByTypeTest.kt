/*
 * Shows one payload per notification type and checks what is posted. Each payload is first stored
 * in the pushNotification table and then shown. The test reads that row's notif_id back to find
 * the posted notification in the shadowed NotificationManager. The simple type has no custom
 * content view and carries its title and subtitle as standard extras; every other type is matched
 * on its layout id, the text of its title view and the text of one more view.
 */
package com.pritanor.android.notification

import com.pritanor.android.R
import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.manager
import com.pritanor.android.TestSupport.resetSdk
import com.pritanor.android.TestSupport.show
import com.pritanor.android.TestSupport.shown
import com.pritanor.android.storage.DatabaseHelper
import com.pritanor.android.storage.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ShowByTypeTest {

    @Test
    fun eachTypeIsPostedUnderItsStoredId() {
        resetSdk()
        val backend = backend()
        backend.putMedia("song.mp3", byteArrayOf(1))
        // All three items share an empty text and differ only in title, so a view showing the
        // first item reads I0.
        val items = """"items":[{"text":"","title":"I0"},{"text":"","title":"I1"},{"text":"","title":"I2"}]"""
        // type to layout, title view, text view, its text
        val cases = mapOf("simple" to null, "audio" to listOf(R.layout.smt_audio_notification, R.id.title, R.id.subtitle, "S"),
            "carousel_portrait" to listOf(R.layout.smt_carousel_portrait, R.id.headerText, R.id.leftTitle, "I0"),
            "carousel_landscape" to listOf(R.layout.smt_carousel_landscape, R.id.title, R.id.itemTitle, "I0"))
        for ((type, case) in cases) {
            // The trid is the type name, so the stored row can be found by tr_id = type. The
            // mediaUrl points at the stub so the audio type can fetch song.mp3.
            val payload = """{"trid":"$type","type":"$type","title":"T","subtitle":"S","mediaUrl":"${backend.url()}media/song.mp3",$items}"""
            // Cleared for each case, so the active-notification check in the simple branch sees
            // only that type's posts.
            manager().cancelAll()
            // Inserted with source 3 before showing, so a row with a notif_id exists for the query
            // below.
            DatabaseManager.getInstance(WeakReference(context())).insertNotification(type, payload, 3)
            show(payload)
            // The insert above guarantees a row, so the first row's notif_id is read directly; use
            // closes the cursor.
            val id = DatabaseHelper(context()).readableDatabase
                .rawQuery("select notif_id from pushNotification where tr_id = ?", arrayOf(type)).use { it.moveToFirst(); it.getInt(0) }
            val posted = shadowOf(manager()).getNotification(id)
            if (case == null) {
                assertNull(posted.contentView)
                assertEquals("T" to "S", posted.extras.getString("android.title") to posted.extras.getString("android.text"))
                show(payload) // shown again: the stored id replaces it
                assertEquals(listOf(id), manager().activeNotifications.map { it.id })
                continue
            }
            // case[1] and case[2] are the two view ids. For carousel_portrait, for example, this
            // reads headerText as T and leftTitle as I0.
            val texts = listOf(case[1], case[2]).map { shown(it as Int, "setText", posted).toString() }
            // The expected list is the case's layout, then the payload title T, then the case's
            // fourth entry.
            assertEquals(listOf(case[0], "T", case[3]), listOf(posted.contentView.layoutId) + texts)
        }
        backend.stop()
    }
}
