/*
 * Holds, as an immutable value, the drawable ids and drawable names the notification layouts draw
 * with. Everything is set once by the constructor and read back through getters. For an item image
 * the primary key is tried first, then the fallback key.
 */
package com.pritanor.android.notification;

/**
 * Icons (drawable ids) and fallback bitmaps (drawable names) the notification layouts use.
 */
public final class NotificationResources {
    private final int leftIcon;
    private final int rightIcon;
    /**
     * iconRes is the drawable that ExpandedViewBuilder puts in its app icon view.
     */
    private final int iconRes;
    private final String imageKey;
    private final String fallbackKey;
    private final String primaryKey;

    public NotificationResources(int leftIcon, int rightIcon, int iconRes, String imageKey, String fallbackKey, String primaryKey) {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.iconRes = iconRes;
        this.imageKey = imageKey;
        this.fallbackKey = fallbackKey;
        this.primaryKey = primaryKey;
    }

    public int getLeftIcon() {
        return leftIcon;
    }

    public int getRightIcon() {
        return rightIcon;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * The card background, also shown as the large icon.
     */
    public String getImageKey() {
        return imageKey;
    }

    /**
     * The placeholder shown when neither an item image nor the primary image loads.
     */
    public String getFallbackKey() {
        return fallbackKey;
    }

    /**
     * The first fallback for an item image.
     */
    public String getPrimaryKey() {
        return primaryKey;
    }
}
