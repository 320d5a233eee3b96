// Stand-in for the IronSource SDK: IronSourceBannerLayout, the banner view IronSource.createBanner makes.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private BannerListener listener;
    boolean destroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(BannerListener l) { listener = l; }

    void loaded(IronSourceError error) {
        if (destroyed || listener == null) return;
        if (error != null) {
            listener.onBannerAdLoadFailed(error);
            return;
        }
        // A text view reading "Ad" is added in place of the banner creative the SDK fetches.
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        float dp = getResources().getDisplayMetrics().density;
        addView(ad, new LayoutParams(size.width == 0 ? LayoutParams.MATCH_PARENT : (int) (size.width * dp), (int) (size.height * dp)));
        listener.onBannerAdLoaded();
    }
}
