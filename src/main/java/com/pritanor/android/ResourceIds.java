/*
 * Exposes the view ids of the notification layouts under short names. Each field is read from the
 * generated R.id when the class initializes, so callers can refer to views without touching R
 * directly. The private constructor leaves this class a holder of constants only.
 */
package com.pritanor.android;

public final class ResourceIds {
    public static final int title = R.id.title;
    public static final int subtitle = R.id.subtitle;
    public static final int rightIcon = R.id.rightIcon;
    public static final int leftIcon = R.id.leftIcon;
    public static final int playPauseButton = R.id.playPauseButton;
    public static final int closeButton = R.id.closeButton;
    public static final int largeIcon = R.id.largeIcon;
    public static final int carouselImage = R.id.carouselImage;
    public static final int appIcon = R.id.appIcon;
    public static final int description = R.id.description;
    public static final int itemTitle = R.id.itemTitle;
    public static final int itemDescription = R.id.itemDescription;
    public static final int nextButton = R.id.nextButton;
    /**
     * prevButton and previousButton are two separate R ids, not aliases of each other. Code must
     * use whichever one the layout it targets declares.
     */
    public static final int prevButton = R.id.prevButton;
    public static final int itemActionView = R.id.itemActionView;
    public static final int previousButton = R.id.previousButton;
    public static final int ctaButton = R.id.ctaButton;
    public static final int primaryButton = R.id.primaryButton;
    public static final int footerText = R.id.footerText;
    public static final int headerText = R.id.headerText;
    public static final int leftTitle = R.id.leftTitle;
    public static final int rightTitle = R.id.rightTitle;
    public static final int leftMessage = R.id.leftMessage;
    public static final int rightMessage = R.id.rightMessage;
    public static final int leftImage = R.id.leftImage;
    public static final int rightImage = R.id.rightImage;
    public static final int iconImage = R.id.iconImage;
    public static final int backgroundImage = R.id.backgroundImage;

    private ResourceIds() {
    }
}
