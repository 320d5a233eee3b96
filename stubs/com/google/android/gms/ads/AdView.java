// Stand-in for the Google Mobile Ads SDK: AdView, a banner view that loads an ad and reports through its AdListener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private boolean paused, destroyed;
    private int heldResult = -2;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { adSize = size; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        MobileAds.serve(getContext(), adUnitId, request, new MobileAds.ResultCallback() {
            public void onResult(int result) {
                if (paused) heldResult = result;
                else deliver(result);
            }
        });
    }

    private void deliver(int result) {
        if (destroyed) return;
        if (result >= 0) {
            listener.onAdFailedToLoad(result);
            return;
        }
        removeAllViews();
        // A text placeholder stands in for the creative, and its height is always wrap content, so
        // AdSize's height is not applied as it would be in the real SDK.
        TextView ad = new TextView(getContext());
        ad.setText("Ad " + adUnitId);
        addView(ad, new LayoutParams(adSize == null || adSize.width == -1 ? LayoutParams.MATCH_PARENT : adSize.width, LayoutParams.WRAP_CONTENT));
        listener.onAdLoaded();
    }

    public void pause() { paused = true; }

    public void resume() {
        paused = false;
        if (heldResult != -2) deliver(heldResult);
        heldResult = -2;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
