/*
 * Checks, against a local stub backend, that RemoteFileDownloader writes a fetched media file to
 * the path FileStore computes for its URL and returns that path. It also checks that the
 * downloader returns null when there is no URL or when the server has no such file.
 */
package com.pritanor.android.network

import com.pritanor.android.TestSupport.backend
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.resetSdk
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteFileDownloaderTest {

    /**
     * Every call uses the image type and the same true flag as the FileStore.getFile lookup below,
     * so the downloader and the assertion derive the same path from one URL.
     */
    private fun download(url: String?) = RemoteFileDownloader(context(), url, FileStore.imageType, true).download()

    @Test
    fun fileIsSavedWhereFileStoreSays() {
        resetSdk()
        val backend = backend()
        backend.putMedia("a.png", byteArrayOf(1, 2, 3))
        val url = backend.url() + "media/a.png"
        val path = download(url)
        backend.stop()
        // The returned path must equal the FileStore path for the URL, and the file there must
        // hold exactly the three served bytes.
        assertEquals(FileStore.getFile(context(), url, FileStore.imageType, true).absolutePath, path)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(path!!).readBytes())
    }

    @Test
    fun nullUrlOrHttpErrorGivesNull() {
        resetSdk()
        val backend = backend()
        assertNull(download(null))
        // The URL points at a name never put on the stub, so the server answers with an error and
        // the downloader returns null.
        assertNull(download(backend.url() + "media/none.png"))
        backend.stop()
    }
}
