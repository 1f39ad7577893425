/*
 * Small helpers the notification code shares: ids and PendingIntent flags, icons and fallback
 * bitmaps, HTML text, click data kept in preferences, cached media files, dates in the payload
 * pattern, and quoted key lists for SQL. The object's one piece of state is the request code
 * counter, shared by every caller in the process. The other helpers read the context, preferences
 * or FileStore afresh on each call.
 */
package com.pritanor.android.utils

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.text.HtmlCompat
import com.pritanor.android.R
import com.pritanor.android.network.FileStore
import com.pritanor.android.notification.NotificationResources
import com.pritanor.android.preferences.PreferenceStore
import java.io.File
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object NetcoreUtils {

    /** The format of every date a payload carries, e.g. "2026-12-16 09:30:00", in local time. */
    private const val datePattern = "yyyy-MM-dd HH:mm:ss"

    /**
     * Seeded from the current time in seconds, reduced modulo 1_000_000_000, so a new process does
     * not start from the same number every launch. The first call returns that remainder plus one.
     * The atomic increment keeps codes distinct across threads.
     */
    private val requestCodes = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000_000).toInt())

    /**
     * A new positive code on every call, for notification ids and PendingIntent request codes.
     */
    fun nextRequestCode(): Int = requestCodes.incrementAndGet()

    /**
     * Adds FLAG_IMMUTABLE from Android M on; from S on a PendingIntent must state its mutability.
     */
    fun handlePendingIntent(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags or PendingIntent.FLAG_IMMUTABLE else flags

    /**
     * The app's icon for the notification icons (the SDK's own when the app has none), and the names
     * of the SDK's fallback bitmaps. An app may supply drawables under these names to replace them.
     */
    fun getNotificationResources(context: Context): NotificationResources {
        // applicationInfo.icon is 0 when the manifest sets no icon, so 0 falls back to the SDK
        // drawable. The same id fills all three icon slots.
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: R.drawable.smt_icon
        return NotificationResources(icon, icon, icon, "smt_card_background", "smt_placeholder", "smt_carousel_image")
    }

    /** Payload text may hold simple HTML; null shows as empty. */
    fun formatText(text: String?): CharSequence = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

    /**
     * Keeps the link of the last clicked notification and its campaign for the app to read.
     */
    fun saveNotificationData(context: Context, link: String, campaignId: String?) {
        val store = PreferenceStore.getInstance(context, null)
        // Both keys are written on every click, so a campaign from an earlier click never stays
        // beside a new link. A null campaign is stored as an empty string.
        store.setString("smt_clicked_link", link)
        store.setString("smt_clicked_campaign", campaignId ?: "")
    }

    /** Deletes the media downloaded for this URL. */
    fun removeStoredMedia(url: String) {
        // Every file FileStore lists for the URL is deleted. File.delete returns false for an
        // absent file and that result is dropped, so nothing fails when no media was saved.
        FileStore.cachedFiles(url).forEach { it.delete() }
    }

    /** A drawable of the app's (or the SDK's) decoded by its name, or null when there is none. */
    fun getBitmapByName(context: Context, name: String): Bitmap? {
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        // getIdentifier returns 0 for an unknown name, so a missing drawable gives null without
        // decoding. decodeResource also returns null for a resource it cannot decode as a bitmap.
        return if (id == 0) null else BitmapFactory.decodeResource(context.resources, id)
    }

    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /** The date, or null when the text does not start with one in the payload's pattern. */
    fun parseDate(date: String): Date? = SimpleDateFormat(datePattern, Locale.US).parse(date, ParsePosition(0))

    /**
     * Only for parseable text: anything parseDate rejects makes !! throw NullPointerException, so
     * callers must pass a date in the payload pattern.
     */
    fun dateToMillis(date: String): Long = parseDate(date)!!.time

    fun deleteFile(path: String) {
        // The boolean from delete is discarded, so a missing path is accepted silently.
        File(path).delete()
    }

    /**
     * The image CarouselLoader downloaded for this URL; no network is used here.
     */
    fun loadBitmap(url: String): Bitmap? =
        FileStore.cachedFiles(url).firstOrNull { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Where the media of this URL is saved once downloaded. */
    fun getMediaFilePath(context: Context, url: String): String =
        FileStore.getFile(context, url, FileStore.mediaType, true).absolutePath

    /**
     * Quotes each key and joins them with commas, doubling quotes inside a key, e.g. a'b and c give
     * "'a''b','c'". Null keys are left out.
     */
    fun formatIds(ids: Set<String?>): String =
        ids.filterNotNull().joinToString(",") { "'" + it.replace("'", "''") + "'" }
}
