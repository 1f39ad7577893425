/*
 * Names each template type with its payload string. NotificationDisplayer and SMTPNActionReceiver
 * compare a payload's type against getValue, so the strings must match exactly.
 */
package com.pritanor.android.notification;

/**
 * Template types, each with the "type" string a payload carries.
 */
public enum NotificationType {
    SIMPLE("simple"),
    AUDIO("audio"),
    CAROUSEL_PORTRAIT("carousel_portrait"),
    CAROUSEL_LANDSCAPE("carousel_landscape"),
    GIF("gif"),
    BIG_IMAGE("big_image");

    private final String value;

    NotificationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
