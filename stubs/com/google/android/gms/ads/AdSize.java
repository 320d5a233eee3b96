// Stand-in for the Google Mobile Ads SDK: AdSize of a banner (width and height in dp; -1 full width, -2 auto height).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
