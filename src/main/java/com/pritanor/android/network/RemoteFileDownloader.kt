/*
 * Downloads the resource at a URL into a file that FileStore picks from the context, URL, type and
 * cache flag, and returns the saved path or null.
 */
package com.pritanor.android.network

import android.content.Context
import com.pritanor.android.logger.Logger
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class RemoteFileDownloader(
    private val context: Context,
    private val url: String?,
    private var type: String,
    private val useCache: Boolean
) {

    private val tag: String = RemoteFileDownloader::class.java.simpleName

    fun download(): String? {

        // A null URL returns null without opening a connection.
        url?.let { url ->
            var iStream: InputStream? = null
            var urlConnection: HttpURLConnection? = null
            var outputPath: String? = null
            try {
                urlConnection = URL(url).openConnection() as HttpURLConnection
                iStream = urlConnection.inputStream
                val outputFile = FileStore.getFile(context, url, type, useCache)
                if (iStream != null) {
                    outputPath = FileStore.saveStream(iStream, outputFile)
                }
            } catch (e: Exception) {
                Logger.error(tag, e.message.toString())
            } finally {
                try {
                    urlConnection?.disconnect()
                    iStream?.close()
                } catch (e: Exception) {
                    Logger.error(tag, e.message.toString())
                }
            }
            return outputPath
        }
        return null
    }
}
