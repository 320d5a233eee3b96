// Stand-in for the Chartboost SDK: BannerSize of a ChartboostBanner (320x50 or 300x250 dp).
package com.chartboost.sdk.Banner;

public enum BannerSize {
    STANDARD(320, 50), MEDIUM(300, 250);

    public final int width, height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
