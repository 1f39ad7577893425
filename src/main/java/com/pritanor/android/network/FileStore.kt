/*
 * Maps each URL to a fixed file name, the SHA-1 hex of its bytes, under a per-type folder in
 * either the cache or the files directory. It also prunes files older than a day from both roots.
 */
package com.pritanor.android.network

import android.content.Context
import com.pritanor.android.logger.Logger
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Downloaded media, one file per URL under <cache or files dir>/smt_media/<type>/.
 */
object FileStore {
    const val imageType = "image"
    const val mediaType = "media"

    private const val folder = "smt_media"
    private val tag = FileStore::class.java.simpleName

    /** The cache folder, remembered so that files can be found by URL alone. */
    @Volatile
    private var cacheRoot: File? = null

    fun getFile(context: Context, url: String, type: String, useCache: Boolean): File {
        // Creates the folder if needed but not the file, so the returned File may not exist yet.
        val dir = File(root(context, useCache), type)
        dir.mkdirs()
        return File(dir, key(url))
    }

    /** Writes the stream to the file and gives its path, or null when writing fails. */
    fun saveStream(input: InputStream, file: File): String? {
        return try {
            // copyTo leaves the input open; closing it is the caller's job.
            file.outputStream().use { input.copyTo(it) }
            file.absolutePath
        } catch (e: Exception) {
            Logger.error(tag, e.message.toString())
            null
        }
    }

    /** Deletes the media files that were downloaded more than a day ago. */
    fun deleteOldFiles(contextRef: WeakReference<Context>) {
        val context = contextRef.get() ?: return
        // Age is judged by lastModified. For example, a file written 25 hours ago is deleted and
        // one written 23 hours ago stays.
        val limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        listOf(true, false).forEach { useCache ->
            root(context, useCache).walkBottomUp().filter { it.isFile && it.lastModified() < limit }.forEach { it.delete() }
        }
    }

    /** This URL's file in each type folder of the cache, whether it exists or not. */
    fun cachedFiles(url: String): List<File> =
        cacheRoot?.listFiles()?.map { File(it, key(url)) } ?: emptyList()

    /** Also remembers the cache folder for [cachedFiles]. */
    fun root(context: Context, useCache: Boolean): File {
        // Every call sets cacheRoot to this context's cache folder, even when the files directory
        // is returned. Until root has been called once, cachedFiles returns an empty list.
        val cache = File(context.cacheDir, folder).also { cacheRoot = it }
        return if (useCache) cache else File(context.filesDir, folder)
    }

    /**
     * Gives 40 lowercase hex characters; "%02x" prints each signed byte as two unsigned digits, so
     * -1 becomes ff.
     */
    private fun key(url: String): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
