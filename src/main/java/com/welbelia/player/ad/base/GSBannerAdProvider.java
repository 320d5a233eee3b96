/*
 * Base for banner ad providers: a subclass supplies the banner view for a format code and its
 * cleanup, and may override centering and the lifecycle hooks. Sixteen format codes encode a size
 * group and a position, which two static helpers decode. Consent handling comes from
 * GSAdConsentChecker, and readiness is reported through a bound isReady property that starts true.
 */
package com.welbelia.player.ad.base;

import android.view.View;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

abstract public class GSBannerAdProvider extends GSAdConsentChecker {

    public static final int GSShowBannerFormat320x50Top = 0;
    public static final int GSShowBannerFormat320x50Bottom = 1;
    public static final int GSShowBannerFormat300x250Top = 2;
    public static final int GSShowBannerFormat300x250Bottom = 3;
    public static final int GSShowBannerFormat120x600Top = 4;
    public static final int GSShowBannerFormat120x600Bottom = 5;
    public static final int GSShowBannerFormat120x600Left = 6;
    public static final int GSShowBannerFormat120x600Right = 7;
    public static final int GSShowBannerFormat468x60Top = 8;
    public static final int GSShowBannerFormat468x60Bottom = 9;
    public static final int GSShowBannerFormat468x60Left = 10;
    public static final int GSShowBannerFormat468x60Right = 11;
    public static final int GSShowBannerFormat728x90Top = 12;
    public static final int GSShowBannerFormat728x90Bottom = 13;
    public static final int GSShowBannerFormat728x90Left = 14;
    public static final int GSShowBannerFormat728x90Right = 15;

    public static enum GSBannerPosition {
        GSBannerTop,
        GSBannerBottom,
        GSBannerLeft,
        GSBannerRight
    }

    /**
     * Returns the first code of the format's size group: 0, 2, 4, 8 or 12. For example, 9 gives 8
     * and 3 gives 2.
     */
    public static int convertToSizeIndexFromBannerFormat(int bannerFormat) {
        return bannerFormat < 12 ? (bannerFormat >= 8 ? 8 : (bannerFormat >= 4 ? 4 : (bannerFormat >= 2 ? 2 : 0))) : 12;
    }

    /**
     * The position is the format's offset within its size group; for example, 6 minus 4 gives 2,
     * GSBannerLeft. Only codes 0 to 15 give an index inside the enum.
     */
    public static GSBannerPosition convertToPositionIndexForBannerFormat(int bannerFormat) {
        int sizeType = convertToSizeIndexFromBannerFormat(bannerFormat);
        return GSBannerPosition.values()[bannerFormat-sizeType];
    }

    protected final static String LOG_TAG = "GSAds_Banner";

    public abstract View getBanner(int adFormat);
    public abstract void cleanupBanner();

    public boolean needsCentering() { return false; }

    public void onStart() {
    }; // nothing to start
    public void onPause() {
    }; // nothing to pause
    public void onResume() {
    }; // nothing to resume
    public void onStop() {
    }; // nothing to stop
    public void onDestroy() {
    }; // no cleanup needed

     // --- Handle ability to notify when ready --- //
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Starts true, so a provider that never calls setIsReady counts as ready at once.
     */
    private boolean isReady = true;
    public boolean getIsReady() { return isReady; }
    /**
     * PropertyChangeSupport fires only when the value really changes, so setting the same value
     * again notifies no one.
     */
    protected void setIsReady(boolean isReady) {
        boolean oldValue = this.isReady;
        this.isReady = isReady;
        this.pcs.firePropertyChange("isReady", oldValue, isReady);
    }
    public void addIsReadyListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);
    }
    public void removeIsReadyListener(PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(listener);
    }

}
