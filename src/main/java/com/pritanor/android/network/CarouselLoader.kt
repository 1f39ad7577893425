/*
 * Runs downloads through RemoteFileDownloader and stores each resulting path on the model or on
 * the item. Once per load it reports through the callback. All loader instances share one download
 * thread.
 */
package com.pritanor.android.network

import android.content.Context
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.model.NotificationModel
import java.util.concurrent.Executors

/**
 * Downloads a notification's media off the caller's thread: an audio payload's media URL, or the
 * image of each carousel item. The callback runs on the download thread.
 */
class CarouselLoader {

    interface CarouselLoadCallback {
        /** Everything was downloaded. */
        fun onLoaded(notification: NotificationModel)

        /** At least one download failed. */
        fun onError(notification: NotificationModel)
    }

    companion object {
        /**
         * Kept in the companion, so loads from every CarouselLoader instance queue behind each
         * other and run one at a time.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }

    fun load(context: Context, model: NotificationModel, callback: CarouselLoadCallback) {
        val appContext = context.applicationContext
        executor.execute {
            var loaded = true
            if (model.type == NotificationType.AUDIO.value) {
                model.mediaPath = RemoteFileDownloader(appContext, model.mediaUrl, FileStore.mediaType, true).download()
                loaded = model.mediaPath != null
            } else {
                for (item in model.items) {
                    // Items without an image URL are skipped and do not count as failures.
                    if (item.imageUrl.isNullOrEmpty()) continue
                    item.mediaPath = RemoteFileDownloader(appContext, item.imageUrl, FileStore.imageType, true).download()
                    // Keeps going after a failure so every image is tried. For example, with three
                    // items where the second fails, the third is still downloaded and onError is
                    // called.
                    loaded = loaded && item.mediaPath != null
                }
            }
            if (loaded) callback.onLoaded(model) else callback.onError(model)
        }
    }
}
