/*
 * Carries a shown carousel's content and its current position as a Parcelable, so it can travel in
 * the extras of each button's broadcast and be rebuilt by SMTPNActionReceiver. The content fields
 * are final. Only the title, the subtitle, the start index and the two items on screen can change,
 * and they are set before the object is written into the next broadcast. Parceling writes and
 * reads the fields in one fixed order, which both sides must keep.
 */
package com.pritanor.android.notification.carousel;

import android.os.Parcel;
import android.os.Parcelable;

import com.pritanor.android.notification.model.CarouselItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state of a shown carousel. It travels in every button's broadcast, so a click redraws the
 * carousel without any state held in memory.
 */
public final class CarouselSetUp implements Parcelable {
    private final String trid;
    private String carouselTitle;
    private final String headerText;
    /**
     * items is the full list the carousel pages through; startIndex points into it.
     */
    private final ArrayList<CarouselItem> items;
    private String carouselSubtitle;
    private final String carouselFooter;
    private final String footerText;
    private final String pendingUrl;
    private final int eventType;
    private final String notificationType;
    /**
     * Final, so every redraw made from this object keeps the same notification id.
     */
    private final int notificationId;
    /**
     * startIndex, firstItem and secondItem are the mutable view state: the index on screen and the
     * one or two items shown there.
     */
    private int startIndex;
    private CarouselItem firstItem;
    private CarouselItem secondItem;
    private final boolean showImage;
    private final boolean persistent;
    private final boolean track;
    /**
     * payload is a string map, written with writeMap and read back into a new HashMap.
     */
    private final HashMap<String, String> payload;
    private final String campaignId;

    public CarouselSetUp(String trid, String carouselTitle, String headerText, ArrayList<CarouselItem> items,
                         String carouselSubtitle, String carouselFooter, String footerText, String pendingUrl,
                         int eventType, String notificationType, int notificationId, int startIndex,
                         CarouselItem firstItem, CarouselItem secondItem, boolean showImage, boolean persistent,
                         boolean track, HashMap<String, String> payload, String campaignId) {
        this.trid = trid;
        this.carouselTitle = carouselTitle;
        this.headerText = headerText;
        this.items = items;
        this.carouselSubtitle = carouselSubtitle;
        this.carouselFooter = carouselFooter;
        this.footerText = footerText;
        this.pendingUrl = pendingUrl;
        this.eventType = eventType;
        this.notificationType = notificationType;
        this.notificationId = notificationId;
        this.startIndex = startIndex;
        this.firstItem = firstItem;
        this.secondItem = secondItem;
        this.showImage = showImage;
        this.persistent = persistent;
        this.track = track;
        this.payload = payload;
        this.campaignId = campaignId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A mismatch in order or type
     * would shift every later field.
     */
    private CarouselSetUp(Parcel in) {
        trid = in.readString();
        carouselTitle = in.readString();
        headerText = in.readString();
        // createTypedArrayList matches writeTypedList and builds each item with
        // CarouselItem.CREATOR. A list written as null reads back as null.
        items = in.createTypedArrayList(CarouselItem.CREATOR);
        carouselSubtitle = in.readString();
        carouselFooter = in.readString();
        footerText = in.readString();
        pendingUrl = in.readString();
        eventType = in.readInt();
        notificationType = in.readString();
        notificationId = in.readInt();
        startIndex = in.readInt();
        // readParcelable matches writeParcelable, which writes the class name first. A null item
        // reads back as null.
        firstItem = in.readParcelable(CarouselItem.class.getClassLoader());
        secondItem = in.readParcelable(CarouselItem.class.getClassLoader());
        // Booleans travel as ints: 1 is true, and any other value is false.
        showImage = in.readInt() == 1;
        persistent = in.readInt() == 1;
        track = in.readInt() == 1;
        // readMap fills an existing map, so payload starts as an empty HashMap. A map written as
        // null reads back here as an empty map, not null.
        payload = new HashMap<>();
        in.readMap(payload, String.class.getClassLoader());
        campaignId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trid);
        dest.writeString(carouselTitle);
        dest.writeString(headerText);
        dest.writeTypedList(items);
        dest.writeString(carouselSubtitle);
        dest.writeString(carouselFooter);
        dest.writeString(footerText);
        dest.writeString(pendingUrl);
        dest.writeInt(eventType);
        dest.writeString(notificationType);
        dest.writeInt(notificationId);
        dest.writeInt(startIndex);
        // flags are passed on to each item's own writeToParcel.
        dest.writeParcelable(firstItem, flags);
        dest.writeParcelable(secondItem, flags);
        dest.writeInt(showImage ? 1 : 0);
        dest.writeInt(persistent ? 1 : 0);
        dest.writeInt(track ? 1 : 0);
        dest.writeMap(payload);
        dest.writeString(campaignId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field Android looks up to rebuild the object, as getParcelable does in
     * SMTPNActionReceiver.
     */
    public static final Creator<CarouselSetUp> CREATOR = new Creator<CarouselSetUp>() {
        @Override
        public CarouselSetUp createFromParcel(Parcel in) {
            return new CarouselSetUp(in);
        }

        @Override
        public CarouselSetUp[] newArray(int size) {
            return new CarouselSetUp[size];
        }
    };

    public String getTrid() {
        return trid;
    }

    public String getCarouselTitle() {
        return carouselTitle;
    }

    public void setCarouselTitle(String carouselTitle) {
        this.carouselTitle = carouselTitle;
    }

    public String getHeaderText() {
        return headerText;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change what the next parcel
     * carries.
     */
    public ArrayList<CarouselItem> getItems() {
        return items;
    }

    public String getCarouselSubtitle() {
        return carouselSubtitle;
    }

    public void setCarouselSubtitle(String carouselSubtitle) {
        this.carouselSubtitle = carouselSubtitle;
    }

    public String getCarouselFooter() {
        return carouselFooter;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    /**
     * The source type the carousel's click events are reported under.
     */
    public int getEventType() {
        return eventType;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * The index of the item (or left item of the pair) on screen.
     */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public CarouselItem getFirstItem() {
        return firstItem;
    }

    public void setFirstItem(CarouselItem firstItem) {
        this.firstItem = firstItem;
    }

    public CarouselItem getSecondItem() {
        return secondItem;
    }

    public void setSecondItem(CarouselItem secondItem) {
        this.secondItem = secondItem;
    }

    public boolean getShowImage() {
        return showImage;
    }

    /**
     * A persistent carousel stays after a click and shows a close button.
     */
    public boolean isPersistent() {
        return persistent;
    }

    public boolean shouldTrack() {
        return track;
    }

    /**
     * Returns the map itself, so callers share it with this object.
     */
    public HashMap<String, String> getPayload() {
        return payload;
    }

    public String getCampaignId() {
        return campaignId;
    }
}
