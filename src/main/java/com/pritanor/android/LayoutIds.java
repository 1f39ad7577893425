/*
 * Aliases for the template layouts; a notification's content view layoutId is compared against
 * these.
 */
package com.pritanor.android;

public final class LayoutIds {
    public static final int audioNotification = R.layout.smt_audio_notification;
    public static final int carouselLandscape = R.layout.smt_carousel_landscape;
    public static final int carouselPortrait = R.layout.smt_carousel_portrait;
    public static final int expandedView = R.layout.smt_expanded_view;

    private LayoutIds() {
    }
}
