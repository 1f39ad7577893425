/*
 * Builds a custom carousel notification that shows two items side by side, lets the user page
 * through them pair by pair, and sends a tracking event when an item is tapped. showNotification
 * resets state and hands the model to handleNotification, which picks a display path (layout type
 * 1, no image URLs, or a CarouselLoader download). That path then calls showItemPair, which builds
 * or updates a CarouselSetUp and renders it through buildNotification. Each click PendingIntent
 * carries the whole parcelled CarouselSetUp plus an action code to SMTPNActionReceiver, and
 * onAction later rebuilds state from that parcel. Because of this, currentSetUp, currentIndex and
 * imagesVisible only need to live for the length of one call chain.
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
 * Generator class to process Portrait carousel push notifications
 * */
class CarouselPortraitPNGenerator constructor(private val contextRef: WeakReference<Context>) : BaseNotificationGenerator() {
    private val TAG = CarouselPortraitPNGenerator::class.java.simpleName
    /**
     * Index into the item list of the left item in the visible pair; the right item is the next
     * index, wrapping to 0. Paging moves it by two, modulo the list size.
     */
    private var currentIndex: Int = 0
    /**
     * The set-up being rendered or acted on; null means none is active. cancelNotification clears
     * it, and so do showNotification and onAction before they start.
     */
    private var currentSetUp: CarouselSetUp? = null
    /**
     * False hides both item images; handleNotification sets it when no item has an image URL, and
     * it is copied into a new CarouselSetUp and restored from a parcel by initialize.
     */
    private var imagesVisible: Boolean = true

    /**
     * Reads the left item's link from currentSetUp, which onAction has just set to this same
     * parcel; a missing item or link is sent as an empty string.
     */
    private fun trackPrimaryEvent(data: CarouselSetUp) {
        val link = currentSetUp?.getFirstItem()?.getLink() ?: ""
        sendEvent(data, link, contextRef)
    }

    /**
     * Same as trackPrimaryEvent but uses the right (second) item's link, which is the one the CTA
     * button stands for.
     */
    private fun trackCtaEvent(data: CarouselSetUp) {
        val link = currentSetUp?.getSecondItem()?.getLink() ?: ""
        sendEvent(data, link, contextRef)
    }

    /**
     * Used for the body tap (code 5) and any unknown code; a failure while reading the URL or
     * tracking is logged and swallowed, so the receiver call does not throw.
     */
    private fun trackPendingIntentEvent(data: CarouselSetUp) {
        try {
            val pendingIntentUrl = currentSetUp?.getPendingUrl() ?: ""
            sendEvent(data, pendingIntentUrl, contextRef)
        } catch (exception: Exception) {
            Logger.info(TAG, "Unable to send notification's pendingIntent")
        }
    }

    /**
     * Initialization method
     * */
    private fun initialize(data: CarouselSetUp) {
        // Copies values only when nothing is set, so a live set-up is never overwritten; onAction
        // clears currentSetUp first so that the parcel from the intent always wins.
        if (currentSetUp == null) {
            imagesVisible = data.getShowImage()
            currentIndex = data.getStartIndex()
            currentSetUp = data
        }
    }

    /**
     * Function to track click events
     * */
    private fun sendEvent(data: CarouselSetUp, link: String?, contextWeakReference: WeakReference<Context>?) {
        // When the context has been collected, nothing is saved or tracked, but the cancel step
        // below still runs. The start index is reported as the clicked position, e.g. 2 when the
        // pair at items 2 and 3 was showing.
        contextWeakReference?.get()?.apply {
            NetcoreUtils.saveNotificationData(this, link ?: "", data.getCampaignId())
            EventManager.getInstance(this).trackEvent(data.getTrid() ?: "", data.getEventType(), link ?: "", data.getStartIndex(), data.getPayload()
                    ?: hashMapOf(), data.shouldTrack())
        }
        // Non-persistent notifications are removed after any tracked click; persistent ones stay
        // and rely on the close button instead.
        if (!data.isPersistent()) {
            cancelNotification()
        }
    }

    /**
     * Function to get broadcast intent
     * */
    private fun createItemIntent(eventType: Int): PendingIntent {
        // The receiver gets all its state from these extras, because this generator object is not
        // kept between clicks.
        val intent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        val bundle = Bundle()
        bundle.putString("type", currentSetUp?.getNotificationType() ?: NotificationType.CAROUSEL_PORTRAIT.getValue())
        bundle.putInt("carouselItemClicked", eventType)
        // The whole current set-up, including the start index and the visible pair, travels with
        // the intent so that onAction can resume paging from exactly this state.
        bundle.putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", currentSetUp)
        intent.putExtras(bundle)
        // A fresh request code per intent keeps the five button intents distinct, since the system
        // does not compare extras when matching PendingIntents; with one code they would overwrite
        // each other.
        return PendingIntent.getBroadcast(contextRef.get(), NetcoreUtils.nextRequestCode(), intent, NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_ONE_SHOT))
    }

    /**
     * Subscribing listeners to remote views
     * */
    private fun bindClickHandlers(remoteViews: RemoteViews) {
        // Each action code here must match a branch of the when in onAction: 2 next, 1 previous, 4
        // CTA (right item), 3 primary (left item), 8 close.
        val nextPairIntent = createItemIntent(2)
        remoteViews.setOnClickPendingIntent(ResourceIds.nextButton, nextPairIntent)
        val previousPairIntent = createItemIntent(1)
        remoteViews.setOnClickPendingIntent(ResourceIds.previousButton, previousPairIntent)
        val ctaIntent = createItemIntent(4)
        remoteViews.setOnClickPendingIntent(ResourceIds.ctaButton, ctaIntent)
        val primaryIntent = createItemIntent(3)
        remoteViews.setOnClickPendingIntent(ResourceIds.primaryButton, primaryIntent)
        val dismissIntent = createItemIntent(8)
        remoteViews.setOnClickPendingIntent(ResourceIds.closeButton, dismissIntent)
    }

    /**
     * Function to load item image bitmap
     * */
    private fun loadItemBitmap(item: CarouselItem, res: NotificationResources): Bitmap? {
        // Fallback order: the item's remote image, then the primary image, then the placeholder. The
        // result is still null when none of them loads or the context is gone.
        var bitmap = if (!TextUtils.isEmpty(item.getImageUrl())) NetcoreUtils.loadBitmap(item.getImageUrl().orEmpty()) else null
        if (bitmap == null) {
            contextRef.get()?.let {
                bitmap = NetcoreUtils.getBitmapByName(it, res.getPrimaryKey())
                if (bitmap == null) bitmap = NetcoreUtils.getBitmapByName(it, res.getFallbackKey())
            }
        }
        return bitmap
    }

    /**
     * Function to refresh Remote views
     * */
    private fun updateVisibility(remoteViews: RemoteViews) {
        // Paging is hidden below three items, because with two items the single pair already shows
        // everything; a call before any set-up exists is not guarded here.
        if (currentSetUp?.getItems()?.size!! < 3) {
            remoteViews.setViewVisibility(ResourceIds.previousButton, View.GONE)
            remoteViews.setViewVisibility(ResourceIds.nextButton, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.previousButton, View.VISIBLE)
            remoteViews.setViewVisibility(ResourceIds.nextButton, View.VISIBLE)
        }
        // With one item the right slot is empty, so the CTA that tracks the second item's link is
        // hidden.
        if (currentSetUp?.getItems()?.size!! < 2) {
            remoteViews.setViewVisibility(ResourceIds.ctaButton, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.ctaButton, View.VISIBLE)
        }
        if (!TextUtils.isEmpty(currentSetUp?.getFooterText())) {
            remoteViews.setViewVisibility(ResourceIds.footerText, View.VISIBLE)
        }
        if (TextUtils.isEmpty(currentSetUp?.getCarouselTitle())) {
            remoteViews.setViewVisibility(ResourceIds.headerText, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.headerText, View.VISIBLE)
        }
        val leftTitle = currentSetUp?.getFirstItem()?.getTitle()
        if (TextUtils.isEmpty(leftTitle)) {
            remoteViews.setViewVisibility(ResourceIds.leftTitle, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.leftTitle, View.VISIBLE)
        }
        val rightTitle = currentSetUp?.getSecondItem()?.getTitle()
        if (TextUtils.isEmpty(rightTitle)) {
            remoteViews.setViewVisibility(ResourceIds.rightTitle, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.rightTitle, View.VISIBLE)
        }

        // Both image slots share the same flag, so images are either shown as a pair or hidden
        // together.
        if (!imagesVisible) {
            remoteViews.setViewVisibility(ResourceIds.leftImage, View.GONE)
            remoteViews.setViewVisibility(ResourceIds.rightImage, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.leftImage, View.VISIBLE)
            remoteViews.setViewVisibility(ResourceIds.rightImage, View.VISIBLE)
        }
        // A persistent notification swaps the app icon for a close button, because clicks do not
        // cancel it (see sendEvent).
        if (currentSetUp?.isPersistent() == true) {
            remoteViews.setViewVisibility(ResourceIds.closeButton, View.VISIBLE)
            remoteViews.setViewVisibility(ResourceIds.iconImage, View.GONE)
        } else {
            remoteViews.setViewVisibility(ResourceIds.closeButton, View.GONE)
            remoteViews.setViewVisibility(ResourceIds.iconImage, View.VISIBLE)
        }
    }

    /**
     * Function to send click payload
     * */
    private fun createDefaultIntent(data: CarouselSetUp): PendingIntent {
        // Code 5 has no branch of its own in onAction and falls through to
        // trackPendingIntentEvent. Unlike the button intents, this one also carries the trid.
        val intent = Intent(contextRef.get(), SMTPNActionReceiver::class.java)
        val bundle = Bundle()
        bundle.putString("trid", data.getTrid())
        bundle.putString("type", data.getNotificationType())
        bundle.putInt("carouselItemClicked", 5)
        bundle.putParcelable("com.pritanor.android.CAROUSEL_SET_UP_KEY", currentSetUp)
        intent.putExtras(bundle)
        return PendingIntent.getBroadcast(contextRef.get(), NetcoreUtils.nextRequestCode(), intent, NetcoreUtils.handlePendingIntent(PendingIntent.FLAG_ONE_SHOT))
    }

    /**
     * Function to bind content to respective views
     * */
    private fun bindContent(remoteViews: RemoteViews, res: NotificationResources) {
        // Each image is loaded synchronously through the fallback chain in loadItemBitmap; a
        // missing second item leaves the right image view untouched.
        currentSetUp?.getFirstItem()?.let { remoteViews.setImageViewBitmap(ResourceIds.leftImage, loadItemBitmap(it, res)) }
        currentSetUp?.getSecondItem()?.let { remoteViews.setImageViewBitmap(ResourceIds.rightImage, loadItemBitmap(it, res)) }
        contextRef.get()?.let { remoteViews.setImageViewBitmap(ResourceIds.backgroundImage, NetcoreUtils.getBitmapByName(it, res.getImageKey())) }
        // The item texts below are set even when updateVisibility has hidden their views, so
        // toggling visibility alone is enough to show them.
        remoteViews.setImageViewResource(ResourceIds.iconImage, res.getIconRes())
        remoteViews.setTextViewText(ResourceIds.headerText, NetcoreUtils.formatText(currentSetUp?.getHeaderText()))
        remoteViews.setTextViewText(ResourceIds.footerText, NetcoreUtils.formatText(currentSetUp?.getFooterText()))
        remoteViews.setTextViewText(ResourceIds.rightTitle, currentSetUp?.getSecondItem()?.getTitle())
        remoteViews.setTextViewText(ResourceIds.rightMessage, currentSetUp?.getSecondItem()?.getMessage())
        remoteViews.setTextViewText(ResourceIds.leftTitle, currentSetUp?.getFirstItem()?.getTitle())
        remoteViews.setTextViewText(ResourceIds.leftMessage, currentSetUp?.getFirstItem()?.getMessage())
    }

    /**
     * Function to set default values
     * */
    private fun ensureDefaults() {
        // An empty title becomes the app name; when the context is gone the title may still be
        // null, which the next line turns into an empty string.
        if (TextUtils.isEmpty(currentSetUp?.getCarouselTitle())) {
            contextRef.get()?.apply { currentSetUp?.setCarouselTitle(NetcoreUtils.getAppName(this)) }
        }
        if (currentSetUp?.getCarouselTitle() == null) currentSetUp?.setCarouselTitle("")
        if (currentSetUp?.getCarouselSubtitle() == null) currentSetUp?.setCarouselSubtitle("")
    }

    /**
     * Function to display notification
     * */
    private fun buildNotification(res: NotificationResources, model: NotificationModel?) {
        // Three outcomes follow. A non-null empty list falls back to a simple notification. A null
        // list returns without display. A non-empty list builds the custom layout.
        val currentSetUpData = currentSetUp ?: return
        val items = currentSetUpData.getItems()
        // The fallback needs the model, which is null when paging, so it can only happen on first
        // display.
        if (items != null && items.size == 0) {
            contextRef.get()?.let { context ->
                model?.apply {
                    // The model's type is changed in place before it is handed to the plain
                    // displayer, so that it is shown as an ordinary notification.
                    setType(NotificationType.SIMPLE.getValue())
                    NotificationDisplayer().display(context, this)
                }
            }
        } else if ((currentSetUpData.getItems() ?: return).isNotEmpty()) {
            // Defaults must be filled before updateVisibility, which hides the header when the
            // title is empty; after this step an empty title has already become the app name.
            ensureDefaults()
            val remoteViews = RemoteViews(contextRef.get()?.packageName, LayoutIds.carouselPortrait)
            updateVisibility(remoteViews)
            bindContent(remoteViews, res)
            bindClickHandlers(remoteViews)
            // The builder takes the display title, subtitle and footer plus the body-tap intent;
            // with no context there is nothing to post and the method returns.
            val builder = contextRef.get()?.let {
                createBuilder(it, currentSetUpData.getCarouselTitle()
                        ?: "", currentSetUpData.getCarouselSubtitle()
                        ?: "", currentSetUpData.getCarouselFooter() ?: "", createDefaultIntent(currentSetUpData), currentSetUpData)
            } ?: return
            // From Android N, the decorated style draws the system header and frame around the
            // custom view, so the layout's own background image and the large icon are removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                remoteViews.setViewVisibility(ResourceIds.backgroundImage, View.GONE)
                builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
                builder.setLargeIcon(null as Bitmap?)
            }
            contextRef.get()?.apply {
                // The expanded view is built from the same title and subtitle and is attached only
                // when the builder returns one.
                val expandedView = ExpandedViewBuilder().build(res, this.packageName, currentSetUpData.getCarouselTitle()
                        ?: "", currentSetUpData.getCarouselSubtitle() ?: "")
                expandedView?.apply { builder.setCustomBigContentView(this) }
            }
            // The collapsed view is set last, after all visibility, content and click bindings
            // have been applied to the same RemoteViews instance.
            builder.setCustomContentView(remoteViews)
            (contextRef.get()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(currentSetUpData.getNotificationId(), builder.build())
        } else {
            Logger.info(TAG, "Empty item array or of length less than 2")
        }
    }

    /**
     * Function to display carousel images in pairs
     * */
    private fun showItemPair(firstItem: CarouselItem?, secondItem: CarouselItem?, notifModel: NotificationModel?, carouselDataParcelableHolder: CarouselSetUp?) {
        // On first display, a model with no holder creates a new CarouselSetUp from the model, the
        // current index and the image flag. When paging, the existing holder is updated with the
        // new pair and index. When both are null, currentSetUp is left as it was.
        contextRef.get()?.let {
            val resources = NetcoreUtils.getNotificationResources(it)
            if (notifModel != null && carouselDataParcelableHolder == null) {
                currentSetUp = CarouselSetUp(notifModel.getNotificationId(), notifModel.getAppName(), notifModel.getTitle(),
                        notifModel.getItems(), notifModel.getSubtitle(), notifModel.getSummary(), notifModel.getSubtitle(),
                        notifModel.getDeeplink(), notifModel.getSourceType(), notifModel.getType(), notifModel.getNotifId(), currentIndex,
                        firstItem, secondItem, imagesVisible,
                        notifModel.isSticky(), notifModel.shouldTrack(), notifModel.getCustomData(), notifModel.getCampaignId())
            } else if (carouselDataParcelableHolder != null) {
                carouselDataParcelableHolder.setFirstItem(firstItem)
                carouselDataParcelableHolder.setSecondItem(secondItem)
                carouselDataParcelableHolder.setStartIndex(currentIndex)
                currentSetUp = carouselDataParcelableHolder
            }
            // The model is passed along only so that buildNotification can fall back to a simple
            // notification when the list is empty.
            buildNotification(resources, notifModel)
        }
    }

    /**
     * Function to get next item pairs
     * */
    private fun showNextPair() {
        val currentSetUpData = currentSetUp ?: return
        val items = currentSetUpData.getItems() ?: return
        // Advances by two with wraparound. With 5 items, index 2 moves to 4 and its partner 5
        // wraps to 0; index 3 moves to 0 with partner 1; index 4 moves to 1 with partner 2.
        currentIndex = if (currentIndex + 2 >= items.size) currentIndex + 2 - items.size else currentIndex + 2
        var secondIndex = currentIndex + 1
        if (secondIndex >= items.size) secondIndex = 0
        // The parcel holder is passed and the model is null, so showItemPair updates the existing
        // set-up rather than building a new one.
        showItemPair(items[currentIndex], items[secondIndex], null, currentSetUpData)
    }

    /**
     * Function to get previous item pairs
     * */
    private fun showPreviousPair() {
        val currentSetUpData = currentSetUp ?: return
        val items = currentSetUpData.getItems() ?: return
        var firstIndex = currentIndex - 2
        // Steps back by two with wraparound. With 5 items, index 0 goes to 3 with partner 4, and
        // index 1 goes to 4 with partner 0.
        currentIndex = if (firstIndex < 0) currentIndex + items.size - 2 else firstIndex
        var secondIndex = currentIndex + 1
        if (secondIndex >= items.size) secondIndex = 0
        showItemPair(items[currentIndex], items[secondIndex], null, currentSetUpData)
    }

    /**
     * Removes the stored media for each item URL and resets paging and image state before
     * cancelling by the set-up's notification id. It returns this so that calls can be chained.
     * When no set-up is active, it only clears currentSetUp.
     */
    private fun cancelNotification(): CarouselPortraitPNGenerator {
        currentSetUp?.apply {
            getItems()?.forEach {
                it.getImageUrl()?.let { url ->
                    NetcoreUtils.removeStoredMedia(url)
                }
            }
            imagesVisible = true
            currentIndex = 0
            (contextRef.get()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(getNotificationId())
        }
        currentSetUp = null
        return this
    }

    /**
     * Entry point for clicks relayed by the receiver. The type is the action code put into the
     * intent, and the parcel is the set-up that was saved with it.
     */
    fun onAction(type: Int, parcel: CarouselSetUp) {
        currentSetUp = null
        initialize(parcel)
        when (type) {
            1 -> showPreviousPair()
            2 -> showNextPair()
            3 -> trackPrimaryEvent(parcel)
            4 -> trackCtaEvent(parcel)
            // Code 8 comes from the close button, which is shown only for persistent
            // notifications.
            8 -> cancelNotification()
            else -> trackPendingIntentEvent(parcel)
        }
    }

    /**
     * Restores the set-up from the bundle only when it parcels a CarouselSetUp; the safe cast
     * yields null otherwise, and cancelNotification then just clears state without cancelling.
     */
    override fun dismissSilently(context: Context?, bundle: Bundle) {
        if (bundle.containsKey("notificationParcel")) {
            currentSetUp = bundle.getParcelable<Parcelable>("notificationParcel") as? CarouselSetUp
        }
        cancelNotification()
    }

    /**
     * Function to proceed supportive attributes
     * */
    private fun handleNotification(notifModel: NotificationModel, autoPlay: Int) {
        // A null or empty item list shows nothing at all; the empty-list fallback in
        // buildNotification is reached only from other paths.
        if (notifModel.getItems() != null && !(notifModel.getItems() ?: return).isEmpty()) {
            // True only when no item carries an image URL; that case hides the images and skips
            // the download.
            val noImageUrls = notifModel.getItems()?.all { TextUtils.isEmpty(it.getImageUrl()) } ?: false
            when {
                // Layout type 1 shows the first pair at once without downloading, and the image
                // flag is left as it was.
                notifModel.getLayoutType() == 1 -> {
                    currentIndex = 0
                    val items = notifModel.getItems()
                    if (items != null) {
                        when {
                            items.isNotEmpty() -> when {
                                // A single item is paired with null, which leaves the right slot
                                // blank and hides the CTA; otherwise items 0 and 1 are shown.
                                items.size == 1 -> showItemPair(items[currentIndex], null, notifModel, currentSetUp)
                                else -> showItemPair(items[currentIndex], items[currentIndex + 1], notifModel, currentSetUp)
                            }
                            else -> showItemPair(null, null, notifModel, currentSetUp)
                        }
                    }
                }
                else -> when {
                    // When no item has an image URL, there is nothing to fetch, so images are
                    // hidden and the first pair is shown directly.
                    noImageUrls -> {
                        imagesVisible = false
                        currentIndex = 0
                        val items = notifModel.getItems()
                        if (items != null) {
                            when {
                                items.isNotEmpty() -> when {
                                    items.size == 1 -> showItemPair(items[currentIndex], null, notifModel, currentSetUp)
                                    else -> showItemPair(items[currentIndex], items[currentIndex + 1], notifModel, currentSetUp)
                                }
                                else -> showItemPair(null, null, notifModel, currentSetUp)
                            }
                        }
                    }
                    else -> {
                        // Otherwise the images are fetched first and display waits for the
                        // callback; no context means nothing is shown.
                        contextRef.get()?.let {
                            CarouselLoader().load(it, notifModel, object : CarouselLoader.CarouselLoadCallback {
                                // The callback works on the model that the loader returns, which
                                // is the one passed on to showItemPair.
                                override fun onLoaded(carousel: NotificationModel) {
                                    currentIndex = 0
                                    val items = carousel.getItems()
                                    if (items != null) {
                                        when {
                                            items.isNotEmpty() -> when {
                                                items.size == 1 -> showItemPair(items[currentIndex], null, carousel, currentSetUp)
                                                else -> showItemPair(items[currentIndex], items[currentIndex + 1], carousel, currentSetUp)
                                            }
                                            else -> showItemPair(null, null, carousel, currentSetUp)
                                        }
                                    }
                                }

                                // A failed load still shows the notification in the same way;
                                // loadItemBitmap then falls back to the primary or placeholder
                                // image for each item.
                                override fun onError(carousel: NotificationModel) {
                                    currentIndex = 0
                                    val items = carousel.getItems()
                                    if (items != null) {
                                        when {
                                            items.isNotEmpty() -> when {
                                                items.size == 1 -> showItemPair(items[currentIndex], null, carousel, currentSetUp)
                                                else -> showItemPair(items[currentIndex], items[currentIndex + 1], carousel, currentSetUp)
                                            }
                                            else -> showItemPair(null, null, carousel, currentSetUp)
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Public entry for a new carousel notification. Clearing currentSetUp makes showItemPair build
     * a fresh set-up from this model instead of updating a previous one.
     */
    fun showNotification(notifModel: NotificationModel, autoPlay: Int) {
        currentSetUp = null
        // A notification id of 0 means none has been assigned yet, so one is assigned and stored
        // before display.
        if (notifModel.getNotifId() == 0) {
            notifModel.setNotifId(NetcoreUtils.nextRequestCode())
            storeNotification(contextRef.get()!!, notifModel)
        }
        // The channel is created before handling, so that the later notify call, which may run
        // after an image download, posts to an existing channel.
        val notificationManager: NotificationManager = contextRef.get()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notificationManager)
        handleNotification(notifModel, autoPlay)
    }

}
