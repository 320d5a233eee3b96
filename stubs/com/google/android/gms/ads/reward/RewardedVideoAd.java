// Stand-in for the Google Mobile Ads SDK: RewardedVideoAd; loads, and a shown video plays, pays its reward and closes
// through the RewardedVideoAdListener. While paused the rest of a playing video waits for resume.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded, paused;
    private Runnable rest;

    public RewardedVideoAd(Context context) { this.context = context; }

    public void setRewardedVideoAdListener(RewardedVideoAdListener l) { listener = l; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.serve(context, adUnitId, request, new MobileAds.ResultCallback() {
            public void onResult(int result) {
                if (listener == null) return;
                loaded = result < 0;
                if (loaded) listener.onRewardedVideoAdLoaded();
                else listener.onRewardedVideoAdFailedToLoad(result);
            }
        });
    }

    public void show() {
        if (!loaded || listener == null) return;
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        final RewardedVideoAdListener l = listener;
        rest = new Runnable() {
            public void run() {
                l.onRewardedVideoCompleted();
                // The reward is always type "reward" and amount 1 here, whereas the SDK pays the
                // type and amount set for the ad unit.
                l.onRewarded(new RewardItem() {
                    public String getType() { return "reward"; }
                    public int getAmount() { return 1; }
                });
                l.onRewardedVideoAdClosed();
            }
        };
        // Nothing is shown on screen here, unlike the SDK's full-screen video.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { if (!paused) finish(); }
        });
    }

    private void finish() {
        Runnable r = rest;
        rest = null;
        if (r != null) r.run();
    }

    public void pause(Context c) { paused = true; }

    public void resume(Context c) {
        paused = false;
        finish();
    }

    public void destroy(Context c) {
        listener = null;
        loaded = false;
        rest = null;
    }
}
