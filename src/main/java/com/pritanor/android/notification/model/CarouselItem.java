/*
 * Holds one carousel entry's image URL, texts and link as given, plus a mediaPath that the
 * constructor leaves null and setMediaPath fills later. It is Parcelable so it can travel inside
 * NotificationModel and CarouselSetUp.
 */
package com.pritanor.android.notification.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One carousel entry of a payload. mediaPath is set once its image has been downloaded.
 */
public final class CarouselItem implements Parcelable {
    private String imageUrl;
    private String text;
    private String title;
    private String message;
    private String link;
    /**
     * mediaPath is the only field with a setter.
     */
    private String mediaPath;

    public CarouselItem(String imageUrl, String text, String title, String message, String link) {
        this.imageUrl = imageUrl;
        this.text = text;
        this.title = title;
        this.message = message;
        this.link = link;
    }

    private CarouselItem(Parcel in) {
        // Java evaluates arguments left to right, so the five strings are read in the order
        // writeToParcel wrote them. mediaPath, written last, is read after them.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        mediaPath = in.readString();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(text);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(link);
        // mediaPath is written even when null, so a downloaded path survives parceling.
        dest.writeString(mediaPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CarouselItem> CREATOR = new Creator<CarouselItem>() {
        @Override
        public CarouselItem createFromParcel(Parcel in) {
            return new CarouselItem(in);
        }

        @Override
        public CarouselItem[] newArray(int size) {
            return new CarouselItem[size];
        }
    };
}
