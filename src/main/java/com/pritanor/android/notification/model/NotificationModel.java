/*
 * Builds a notification's fields from its JSON payload once, then carries them across processes as
 * a Parcelable, for example to SMTMusicService in the notificationParcel extra. The payload fields
 * are final. The fields that change while the notification lives (notifId, playing, action,
 * mediaPath, payload, status, scheduleStatus, type and mediaUrl) have setters, and only type and
 * mediaUrl also come from JSON. The JSON and Parcel constructors fill the same payload fields, and
 * writeToParcel must write in the Parcel constructor's order.
 */
package com.pritanor.android.notification.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A notification payload read from its JSON. notificationId is the transaction id (tr_id);
 * notifId is the Android notification id, 0 until one is assigned.
 */
public final class NotificationModel implements Parcelable {
    private final String notificationId;
    private String type;
    private final String title;
    private final String subtitle;
    private final String summary;
    private final String appName;
    private final String deeplink;
    private String mediaUrl;
    private final String campaignId;
    private final String campaignType;
    private final String pushId;
    private final String scheduledDate;
    private final String ttl;
    private final String publishedDate;
    private final int layoutType;
    private final int playbackType;
    private final int playbackState;
    private final int sourceType;
    private final boolean sticky;
    private final boolean track;
    /**
     * items and customData are created empty at declaration, so both constructors fill them in
     * place and their getters never return null.
     */
    private final ArrayList<CarouselItem> items = new ArrayList<>();
    private final HashMap<String, String> customData = new HashMap<>();
    /**
     * notifId stays 0 after the JSON constructor; NotificationDispatcher, PayloadParser and
     * NotificationDisplayer assign it.
     */
    private int notifId;
    private boolean playing;
    private String action;
    private String mediaPath;
    private String payload;
    private String status;
    private String scheduleStatus;

    public NotificationModel(JSONObject json, int sourceType) {
        notificationId = text(json, "trid");
        type = text(json, "type");
        title = text(json, "title");
        subtitle = text(json, "subtitle");
        summary = text(json, "summary");
        appName = text(json, "appName");
        deeplink = text(json, "deeplink");
        mediaUrl = text(json, "mediaUrl");
        campaignId = text(json, "campaignId");
        campaignType = text(json, "campaignType");
        // The payload key collapseKey is stored as pushId.
        pushId = text(json, "collapseKey");
        scheduledDate = text(json, "scheduledDate");
        ttl = text(json, "ttl");
        publishedDate = text(json, "publishedDate");
        layoutType = json.optInt("layoutType");
        playbackType = json.optInt("playbackType");
        playbackState = json.optInt("playbackState");
        this.sourceType = sourceType;
        // Missing ints read as 0 and a missing sticky as false. track defaults to true when
        // absent, so tracking stays on unless the payload turns it off.
        sticky = json.optBoolean("sticky");
        track = json.optBoolean("track", true);
        JSONArray list = json.optJSONArray("items");
        // A missing items array gives no items, and an entry that is not an object is skipped.
        // Example: [{...}, 5, {...}] gives two items, so a JSON index need not match the list
        // index.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                // Each item field goes through text, so a missing field stays null rather than
                // empty.
                items.add(new CarouselItem(text(item, "imageUrl"), text(item, "text"), text(item, "title"),
                        text(item, "message"), text(item, "link")));
            }
        }
        JSONObject data = json.optJSONObject("customData");
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every custom value into a string: a number 5 is stored as "5",
                // and a nested object as its JSON text.
                customData.put(key, data.optString(key));
            }
        }
    }

    /**
     * Also restores the runtime fields, from notifId on, which the JSON constructor never sets. A
     * parceled model therefore keeps its assigned id and its playing state.
     */
    private NotificationModel(Parcel in) {
        notificationId = in.readString();
        type = in.readString();
        title = in.readString();
        subtitle = in.readString();
        summary = in.readString();
        appName = in.readString();
        deeplink = in.readString();
        mediaUrl = in.readString();
        campaignId = in.readString();
        campaignType = in.readString();
        pushId = in.readString();
        scheduledDate = in.readString();
        ttl = in.readString();
        publishedDate = in.readString();
        layoutType = in.readInt();
        playbackType = in.readInt();
        playbackState = in.readInt();
        sourceType = in.readInt();
        // Booleans travel as ints, 1 for true.
        sticky = in.readInt() == 1;
        track = in.readInt() == 1;
        in.readTypedList(items, CarouselItem.CREATOR);
        // readMap adds the entries into the existing customData map.
        in.readMap(customData, String.class.getClassLoader());
        notifId = in.readInt();
        playing = in.readInt() == 1;
        action = in.readString();
        mediaPath = in.readString();
        payload = in.readString();
        status = in.readString();
        scheduleStatus = in.readString();
    }

    /**
     * A missing or JSON null key gives null, so an absent value is told apart from an empty one.
     */
    private static String text(JSONObject json, String key) {
        // Any value that is present comes back as text, so a number 3 reads as "3".
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(summary);
        dest.writeString(appName);
        dest.writeString(deeplink);
        dest.writeString(mediaUrl);
        dest.writeString(campaignId);
        dest.writeString(campaignType);
        dest.writeString(pushId);
        dest.writeString(scheduledDate);
        dest.writeString(ttl);
        dest.writeString(publishedDate);
        dest.writeInt(layoutType);
        dest.writeInt(playbackType);
        dest.writeInt(playbackState);
        dest.writeInt(sourceType);
        dest.writeInt(sticky ? 1 : 0);
        dest.writeInt(track ? 1 : 0);
        dest.writeTypedList(items);
        dest.writeMap(customData);
        // From here on the runtime fields are written, matching the Parcel constructor's reads
        // from notifId on.
        dest.writeInt(notifId);
        dest.writeInt(playing ? 1 : 0);
        dest.writeString(action);
        dest.writeString(mediaPath);
        dest.writeString(payload);
        dest.writeString(status);
        dest.writeString(scheduleStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is what getParcelableExtra uses to rebuild the model, as in SMTMusicService.
     */
    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };

    public String getNotificationId() {
        return notificationId;
    }

    public String getType() {
        return type;
    }

    /**
     * type can be changed after parsing, and NotificationDisplayer reads it on each display to
     * choose the template.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getAppName() {
        return appName;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignType() {
        return campaignType;
    }

    /**
     * The collapse key: notifications sharing it replace one another.
     */
    public String getPushId() {
        return pushId;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public String getTtl() {
        return ttl;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getPlaybackType() {
        return playbackType;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public int getSourceType() {
        return sourceType;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean shouldTrack() {
        return track;
    }

    public ArrayList<CarouselItem> getItems() {
        return items;
    }

    public HashMap<String, String> getCustomData() {
        return customData;
    }

    /**
     * 0 means no id is assigned yet; the displayer's plain path then draws a new one.
     */
    public int getNotifId() {
        return notifId;
    }

    public void setNotifId(int notifId) {
        this.notifId = notifId;
    }

    /**
     * SMTMusicService checks this flag to decide whether to play or pause.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScheduleStatus() {
        return scheduleStatus;
    }

    public void setScheduleStatus(String scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }
}
