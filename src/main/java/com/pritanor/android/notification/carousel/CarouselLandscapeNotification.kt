/*
 * Shows a landscape carousel notification in a custom RemoteViews layout, and handles the
 * broadcasts from its buttons that page through items, open the shown item or close it. A new
 * model goes from showNotification to processNotification, which may wait for CarouselLoader.
 * showCurrentPair then resets to the first item, buildCarouselState creates or updates the
 * CarouselSetUp, and postExpandedNotification binds the views and posts. Each button's
 * PendingIntent carries the CarouselSetUp as a parcel together with a click code, and handleAction
 * rebuilds index and showImage from that parcel before it redraws or dispatches. The fields index,
 * showImage and setUp are the state these steps share, and clearNotification resets all three.
 */
package com.pritanor.android.notification.carousel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.LayoutIds
import com.pritanor.android.ResourceIds
import com.pritanor.android.event.EventManager
import com.pritanor.android.logger.Logger
import com.pritanor.android.network.CarouselLoader
import com.pritanor.android.notification.BaseNotificationGenerator
import com.pritanor.android.notification.ExpandedViewBuilder
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.android.notification.NotificationResources
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.model.CarouselItem
import com.pritanor.android.notification.model.NotificationModel
import com.pritanor.android.utils.NetcoreUtils
import java.lang.ref.WeakReference

/**
 * Every use of the context goes through contextRef.get(). Most steps skip their work when the
 * context is gone, but a few calls force-unwrap it or cast it.
 */
internal class CarouselLandscapeNotification(private val contextRef: WeakReference<Context>) :
    BaseNotificationGenerator() {
    private val tag: String = CarouselLandscapeNotification::class.java.simpleName
    /**
     * Position of the shown item in setUp.items. It wraps in showNext and showPrevious and is
     * reset to 0 by showCurrentPair and clearNotification.
     */
    private var index: Int = 0
    /**
     * Set to false when no item has an image URL. It is copied into CarouselSetUp so that it
     * survives across button clicks, and updateVisibility reads it to show or hide carouselImage.
     */
    private var showImage: Boolean = true
    /**
     * Current carousel state; null means no carousel is being handled. The entry points clear it
     * first so that no earlier state leaks into the new one.
     */
    private var setUp: CarouselSetUp? = null

    /**
     * The click codes match bindClickIntents: 1 previous, 2 next, 3 item, 8 close. Code 5 comes
     * from the tracking intent and falls into the else branch. Clearing setUp before initState
     * makes the state come from the incoming parcel.
     */
    fun handleAction(clickedView: Int, setUp: CarouselSetUp) {
        this.setUp = null
        initState(setUp)
        when (clickedView) {
            // previous arrow
            1 -> {
                showPrevious()
            }

            // next arrow
            2 -> {
                showNext()
            }

            // click on the current item
            3 -> {
                dispatchPendingAction(setUp)
            }

            // close button
            8 -> {
                clearNotification()
            }

            else ->
            carouselClickPendingIntent(setUp)
        }
    }

    /**
     * this.setUp is the parcel that initState has just stored, so pendingUrl comes from the
     * clicked notification, or is an empty string when null. Any exception is logged and
     * swallowed.
     */
    private fun carouselClickPendingIntent(setUp: CarouselSetUp) {
       try {
           dispatchClickAction(contextRef, this.setUp?.pendingUrl ?: "", setUp)
       }
       catch (e : Exception){
           Logger.info(tag , "Unable to send notification's pendingIntent")
       }
    }

    /**
     * setUp is replaced only when the bundle has the key and the value casts to CarouselSetUp. If
     * setUp is still null, clearNotification cancels nothing and only resets the field.
     */
    override fun dismissSilently(context: Context?, notifData: Bundle) {
        if (notifData.containsKey("notificationParcel")) {
            setUp = notifData.getParcelable<Parcelable>(
                "notificationParcel"
            ) as? CarouselSetUp
        }
        clearNotification()


}
    fun showNotification(notifModel: NotificationModel, notifId: Int) {
        this.setUp=null
        // A notification id of 0 marks a model that has not been set up yet. It gets a unique id,
        // stored once. This throws if the context is gone.
        if (notifModel.notifId == 0) {
            notifModel.notifId = NetcoreUtils.nextRequestCode()
            storeNotification(contextRef.get()!!, notifModel)
        }
        createChannel(
            contextRef.get()?.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
        )
        processNotification(
            notifModel,
            notifId
        )
    }
    /**
     * Nothing is saved or tracked when the context is gone. The tracked index is startIndex, the
     * item shown when the intent was built.
     */
    private fun dispatchClickAction(
        contextRef: WeakReference<Context>,
        actionUrl: String,
        setUp: CarouselSetUp,
   ) {
        contextRef.get()?.let {
            NetcoreUtils.saveNotificationData(it, actionUrl, setUp.campaignId)
            EventManager.getInstance(it)
                .trackEvent(
                    setUp.trid?: "",
                    setUp.eventType,
                    actionUrl,
                    setUp.startIndex,
                    setUp.payload?: HashMap(),
                    setUp.shouldTrack() )
        }
        // A persistent notification stays visible after a click; any other is cancelled and its
        // stored media removed.
        if (!setUp.isPersistent) {
            clearNotification()
        }
    }

    /**
     * Copies state only when none is held. handleAction nulls the field first, so there it always
     * copies.
     */
    private fun initState(setUp: CarouselSetUp) {
        if (this.setUp == null) {
            this.showImage = setUp.showImage
            this.index = setUp.startIndex
            this.setUp = setUp
        }

    }

    /**
     * An empty title becomes the app name. Any title or subtitle that is still null becomes an
     * empty string, so later binding and createBuilder get non-null text. ensureDefaults must run
     * before updateVisibility, which hides the title when it is empty.
     */
    private fun ensureDefaults() {
        if (setUp?.carouselTitle.isNullOrEmpty()) {
            contextRef.get()?.let { setUp?.carouselTitle = NetcoreUtils.getAppName(it) }
        }
        if (setUp?.carouselTitle == null) {
            setUp?.carouselTitle = ""
        }
        if (setUp?.carouselSubtitle == null) {
            setUp?.carouselSubtitle = ""
        }
    }

    /**
     * The parcel is a snapshot of setUp at build time, and handleAction receives it back.
     * FLAG_ONE_SHOT lets each intent fire once. If notificationType is null, the type falls back
     * to CAROUSEL_PORTRAIT.
     */
    private fun createCarouselPendingIntent(clickedView: Int): PendingIntent {
        val intent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        intent.putExtras(Bundle().apply {
            putString("type", setUp?.notificationType ?: NotificationType.CAROUSEL_PORTRAIT.value)
            putInt("carouselItemClicked", clickedView)
            putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", setUp)
        })
        return PendingIntent.getBroadcast(
            contextRef.get(),
            NetcoreUtils.nextRequestCode(),
            intent,
            NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_ONE_SHOT)
        )
    }
    /**
     * Used as the notification's own click intent through createBuilder. Its code 5 reaches
     * handleAction's else branch, which dispatches pendingUrl. It puts the field setUp, which is
     * the same object as the parameter when called from postExpandedNotification.
     */
    private fun createTrackingIntent(setUp: CarouselSetUp): PendingIntent {
        val intent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        intent.putExtras(Bundle().apply {
            putString("trid", setUp.trid)
            putString("type", setUp.notificationType)
            putInt("carouselItemClicked", 5)
            putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", this@CarouselLandscapeNotification.setUp)
        })
        return PendingIntent.getBroadcast(
            contextRef.get(),
            NetcoreUtils.nextRequestCode(),
            intent,
            NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_ONE_SHOT)
        )
    }
    /**
     * Tries in order: the item's remote URL, the resource named by primaryKey, then fallbackKey.
     * It returns null if all of them fail, or if there is no URL and the context is gone.
     */
    private fun loadImageBitmap(primaryItem: CarouselItem, resources: NotificationResources): Bitmap? {
        var imageBitmap: Bitmap? = null
        val imageUrl = primaryItem.imageUrl

        if (!imageUrl.isNullOrEmpty()) {
            imageBitmap = NetcoreUtils.loadBitmap(imageUrl)
        }
        if (imageBitmap==null) {
            contextRef.get()?.let {
                imageBitmap = NetcoreUtils.getBitmapByName(it, resources.primaryKey)
                if (imageBitmap == null) {
                    imageBitmap = NetcoreUtils.getBitmapByName(it, resources.fallbackKey)
                }
            }
        }
        return imageBitmap
    }

    private fun processNotification(notifModel: NotificationModel, notifId: Int) {
        // A missing item list shows nothing.
        val items = notifModel.items ?: return
                // The scan stops at the first item with a non-empty image URL.
                var hasAnyImage = false
                for (item in items) {
                    if (!TextUtils.isEmpty(item.imageUrl)) {
                        hasAnyImage = true
                        break
                    }
                }

                // Unless the layout type is 1, a model with at least one item image URL goes
                // through CarouselLoader first. Both success and failure draw the carousel, and the
                // early return stops it being drawn twice.
                if (notifModel.layoutType != 1) {
                    if (hasAnyImage) {
                        // If the context is gone, nothing is loaded or drawn, but the method still
                        // returns.
                        contextRef.get()?.let {
                            CarouselLoader().load(it, notifModel, object :
                                CarouselLoader.CarouselLoadCallback {
                                override fun onLoaded(notification: NotificationModel) {
                                    showCurrentPair(notification)
                                }

                                override fun onError(notification: NotificationModel) {
                                    showCurrentPair(notification)
                                }
                            })
                        }

                        return
                    }
                    // No item has an image URL, so the image view is hidden for this carousel.
                    showImage = false
                }
        // Reached when the layout type is 1 or when no item has an image URL.
        showCurrentPair(notifModel)
    }

    /**
     * Wraps to the start: with 3 items, index 2 becomes 0 and index 1 becomes 2. The size check
     * skips an index that is out of range. Passing a null model updates the existing setUp rather
     * than creating a new one.
     */
    private fun showNext() {
        setUp?.items?.let { items ->
            if (items.size > index) {
                index = (if (index == items.size - 1) 0 else ++index)
                buildCarouselState(items[index], null, null, setUp)
            }
        }
    }

    /**
     * Wraps to the end: with 3 items, index 0 becomes 2 and index 2 becomes 1.
     */
    private fun showPrevious() {
        setUp?.items?.let { items ->
            index = (if (index == 0) items.size - 1 else --index)
            buildCarouselState(items[index], null, null, setUp)
        }
    }

    /**
     * Always starts at item 0. With 3 items it passes items[0] and items[1]. An empty list still
     * builds a state, which postExpandedNotification turns into a simple notification; a null list
     * draws nothing.
     */
    private fun showCurrentPair(notifModel: NotificationModel) {
        index = 0
        notifModel.items?.let { items ->
            if (items.isNotEmpty()) {
                if(items.size == 1) {
                    buildCarouselState(items[index], null, notifModel, setUp)
                }
                else {
                    buildCarouselState(items[index], items[index + 1], notifModel, setUp)
                }
            } else {
                buildCarouselState(null, null, notifModel, setUp)
            }
        }
    }

    /**
     * With a model and no setUp, a new CarouselSetUp is built from the model, the current index
     * and showImage. Otherwise the existing setUp gets the new items and index. When both are null
     * nothing is built, and postExpandedNotification then finds no setUp and returns.
     */
    private fun buildCarouselState(
        primaryItem: CarouselItem?,
        secondaryItem: CarouselItem?,
        notifModel: NotificationModel?,
        setUp: CarouselSetUp?
    ) {
        contextRef.get()?.let { context ->
            val resources: NotificationResources = NetcoreUtils.getNotificationResources(context)
            if (notifModel != null && setUp == null) {
                this.setUp = CarouselSetUp(
                    notifModel.notificationId,
                    notifModel.appName,
                    notifModel.title,
                    notifModel.items,
                    notifModel.subtitle,
                    notifModel.summary,
                    notifModel.subtitle,
                    notifModel.deeplink,
                    notifModel.sourceType,
                    notifModel.type,
                    notifModel.notifId,
                    index,
                    primaryItem,
                    secondaryItem,
                    showImage,
                    notifModel.isSticky,
                    notifModel.shouldTrack(),
                    notifModel.customData,
                    notifModel.campaignId
                )
            } else {
                setUp?.let {
                    it.firstItem = primaryItem
                    it.secondItem = secondaryItem
                    it.startIndex = index
                    this.setUp = it
                }
            }
            postExpandedNotification(resources, notifModel)
        }
    }

    /**
     * An empty item list switches the model to SIMPLE and hands it to NotificationDisplayer. On
     * navigation clicks the model is null, so that branch shows nothing. Posting under
     * setUp.notificationId replaces the shown carousel in place, and clearNotification cancels the
     * same id.
     */
    private fun postExpandedNotification(
        resources: NotificationResources,
        notifModel: NotificationModel?
    ) {
        this.setUp?.let {
             setUp ->
            if (setUp.items?.size == 0) {
                // no items left: fall back to a simple notification
                contextRef.get()?.let { context ->
                notifModel?.type= NotificationType.SIMPLE.value
                    notifModel?.let {NotificationDisplayer().display(context,
                        it
                    )}
                }
            } else {
                setUp.items?.let { items->
                    if (items.isNotEmpty()) {
                        ensureDefaults()

                        val remoteViews = RemoteViews(
                            contextRef.get()?.packageName,
                            LayoutIds.carouselLandscape
                        )

                        updateVisibility(remoteViews)
                        bindContent(remoteViews, resources)
                        bindClickIntents(remoteViews)
                        val builder = contextRef.get()?.let { context ->
                            createBuilder(
                                context,
                                setUp.carouselTitle ?: "",
                                setUp.carouselSubtitle ?: "",
                                setUp.carouselFooter ?: "",
                                createTrackingIntent(setUp),
                                setUp
                            )
                        }
                        // Without a context no builder exists, so nothing is posted.
                        if (builder == null) return
                        // On API 24 and above the decorated system style supplies the header, so
                        // the layout's large icon and the builder's large icon are both removed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            remoteViews.setViewVisibility(ResourceIds.largeIcon, View.GONE)
                            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
                            builder.setLargeIcon(null as Bitmap?)
                        }
                        // The expanded view is set only when ExpandedViewBuilder returns one;
                        // otherwise only the compact content view is used.
                        contextRef.get()?.let { context ->
                            ExpandedViewBuilder().build(
                                resources,
                                context.packageName,
                                setUp.carouselTitle ?: "",
                                setUp.carouselSubtitle ?: ""
                            )?.let { builder.setCustomBigContentView(it) }
                        }
                        builder.setCustomContentView(remoteViews)
                        (contextRef.get()
                            ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                            setUp.notificationId!!, builder.build()
                        )
                    } else {
                        Logger.info(tag, "Empty item array or of length less than 2")
                    }
                }
            }
        }
    }

    /**
     * The item image is fetched through loadImageBitmap during binding. The header and footer
     * texts go through formatText, and the item title and message are set as they are.
     */
    private fun bindContent(
        layout: RemoteViews,
        resources: NotificationResources
    ) {
         setUp?.firstItem?.let { item ->
             val imageBitmap: Bitmap? = loadImageBitmap(item, resources)
            layout.setImageViewBitmap(ResourceIds.carouselImage, imageBitmap)
        }
        contextRef.get()?.let {
           layout.setImageViewBitmap(ResourceIds.largeIcon, NetcoreUtils.getBitmapByName(it, resources.imageKey))
       }
        layout.setImageViewResource(ResourceIds.appIcon, resources.iconRes)
        layout.setTextViewText(ResourceIds.title, NetcoreUtils.formatText(setUp?.headerText))
        layout.setTextViewText(ResourceIds.description, NetcoreUtils.formatText(setUp?.footerText))
        layout.setTextViewText(ResourceIds.itemTitle, setUp?.firstItem?.title)
        layout.setTextViewText(ResourceIds.itemDescription, setUp?.firstItem?.message)
    }

    /**
     * Each button gets its own broadcast intent with the click code that handleAction switches on.
     */
    private fun bindClickIntents(remoteViews: RemoteViews) {
                val nextPendingIntent = createCarouselPendingIntent(2)
                remoteViews.setOnClickPendingIntent(ResourceIds.nextButton, nextPendingIntent)
                val prevPendingIntent = createCarouselPendingIntent(1)
                remoteViews.setOnClickPendingIntent(ResourceIds.prevButton, prevPendingIntent)
                val itemPendingIntent = createCarouselPendingIntent(3)
                remoteViews.setOnClickPendingIntent(ResourceIds.itemActionView, itemPendingIntent)
                val closePendingIntent = createCarouselPendingIntent(8)
                remoteViews.setOnClickPendingIntent(ResourceIds.closeButton, closePendingIntent)
    }
    /**
     * setUp and its items are force-unwrapped; postExpandedNotification calls this only with a
     * non-empty list. With 0 or 1 item both arrows are hidden, with 2 or more both are shown.
     */
    private fun updateVisibility(
        remoteViews: RemoteViews,
    ) {
        when (setUp?.items?.size!!) {
            in 0..1 -> {
                remoteViews.setViewVisibility(ResourceIds.prevButton, View.GONE)
                remoteViews.setViewVisibility(ResourceIds.nextButton, View.GONE)
            }
        else ->{
            remoteViews.setViewVisibility(ResourceIds.prevButton, View.VISIBLE)
            remoteViews.setViewVisibility(ResourceIds.nextButton, View.VISIBLE)
        }
        }
        // The description is only ever made visible here; when the footer is empty it keeps the
        // layout's own visibility.
        if (!TextUtils.isEmpty(setUp?.footerText)){
            remoteViews.setViewVisibility(ResourceIds.description, View.VISIBLE)
        }
        if (TextUtils.isEmpty(setUp?.carouselTitle))
            remoteViews.setViewVisibility(ResourceIds.title, View.GONE)
        else
            remoteViews.setViewVisibility(ResourceIds.title, View.VISIBLE)
        if (TextUtils.isEmpty(setUp?.firstItem?.title))
            remoteViews.setViewVisibility(ResourceIds.itemTitle, View.GONE)
        else
            remoteViews.setViewVisibility(ResourceIds.itemTitle, View.VISIBLE)
        if (TextUtils.isEmpty(setUp?.firstItem?.message))
            remoteViews.setViewVisibility(ResourceIds.itemDescription, View.GONE)
        else
             remoteViews.setViewVisibility(ResourceIds.itemDescription, View.VISIBLE)
        if (!showImage)
            remoteViews.setViewVisibility(ResourceIds.carouselImage, View.GONE)
        else remoteViews.setViewVisibility(ResourceIds.carouselImage, View.VISIBLE)
        // A persistent carousel swaps the app icon for a close button, since it is not cancelled
        // on click.
        if (setUp != null && setUp!!.isPersistent) {
            remoteViews.setViewVisibility(ResourceIds.closeButton, View.VISIBLE)
            remoteViews.setViewVisibility(ResourceIds.appIcon, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.closeButton, View.GONE)
            remoteViews.setViewVisibility(ResourceIds.appIcon, View.VISIBLE)
        }
    }

 /**
  * Removes the stored media for each item URL, resets index and showImage, and cancels the
  * notification by notificationId. setUp is always nulled, even when nothing was cancelled.
  */
 private fun clearNotification():CarouselLandscapeNotification{
        setUp?.let { setUp ->
            setUp.items?.let {
                for (item in it) {
                    item.imageUrl?.let { url -> NetcoreUtils.removeStoredMedia(url) }
                }
            }
            showImage = true
            index = 0
            val manager = contextRef.get()
                ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(setUp.notificationId!!)
        }
        setUp = null
     return this
    }

 /**
  * Opens the link of the item currently shown (firstItem), or an empty string when it has none.
  */
 private fun dispatchPendingAction(setUp: CarouselSetUp) {

        dispatchClickAction(contextRef, this.setUp?.firstItem?.link ?: "" , setUp)
    }


}
