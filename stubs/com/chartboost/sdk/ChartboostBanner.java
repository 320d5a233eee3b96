// Stand-in for the Chartboost SDK: ChartboostBanner, a banner view that caches and shows through its listener.
package com.chartboost.sdk;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

public class ChartboostBanner extends FrameLayout {
    private final String location;
    private final BannerSize size;
    private final ChartboostBannerListener listener;
    private boolean cached, detached;

    public ChartboostBanner(Context context, String location, BannerSize size, ChartboostBannerListener listener) {
        super(context);
        this.location = location;
        this.size = size;
        this.listener = listener;
    }

    public void cache() {
        Chartboost.post(new Runnable() {
            public void run() {
                if (detached) return;
                CBImpressionError err = Chartboost.loadError();
                cached = err == null;
                listener.onAdCached(new ChartboostCacheEvent(location), cached ? null : new ChartboostCacheError(err));
            }
        });
    }

    public void show() {
        if (detached) return;
        if (cached && getChildCount() == 0) {
            // Draws a text placeholder sized from BannerSize in dp, where the real SDK renders a
            // creative fetched from its ad server.
            TextView ad = new TextView(getContext());
            ad.setText("Ad " + location);
            float dp = getResources().getDisplayMetrics().density;
            addView(ad, new LayoutParams((int) (size.width * dp), (int) (size.height * dp)));
        }
        listener.onAdShown(new ChartboostShowEvent(location), cached ? null : new ChartboostShowError(CBImpressionError.NO_AD_FOUND));
    }

    public void detachBanner() {
        detached = true;
        cached = false;
        removeAllViews();
    }
}
