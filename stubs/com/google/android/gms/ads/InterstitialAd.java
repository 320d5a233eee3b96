// Stand-in for the Google Mobile Ads SDK: InterstitialAd; a shown ad opens, plays and closes through its AdListener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private boolean loaded;

    public InterstitialAd(Context context) { this.context = context; }

    public void setAdUnitId(String id) { adUnitId = id; }
    public void setAdListener(AdListener l) { listener = l; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        MobileAds.serve(context, adUnitId, request, new MobileAds.ResultCallback() {
            public void onResult(int result) {
                loaded = result < 0;
                if (loaded) listener.onAdLoaded();
                else listener.onAdFailedToLoad(result);
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w(MobileAds.TAG, "The interstitial has not loaded.");
            return;
        }
        loaded = false;
        listener.onAdOpened();
        // The ad closes by itself on the next main-loop turn, whereas a real interstitial stays
        // open until the user dismisses it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { listener.onAdClosed(); }
        });
    }
}
