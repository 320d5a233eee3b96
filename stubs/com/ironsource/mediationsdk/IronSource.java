// Stand-in for the IronSource SDK: IronSource (init with an app key, lifecycle, consent, banners, interstitials,
// rewarded videos). Loads fill unless the SDK is not initialised or there is no network; a shown ad opens, plays
// and closes through the listeners (a video pays its placement's reward first), and a new video is then loaded.
// While the app is paused nothing is shown.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSource";
    private static Activity activity;
    private static boolean paused, interstitialReady, videoAvailable;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener videoListener;

    public static void init(Activity a, String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init: an app key is required");
            return;
        }
        activity = a;
        paused = interstitialReady = videoAvailable = false;
        Log.i(TAG, "Initialized with app key " + appKey);
        loadRewardedVideo();
    }

    public static void onPause(Activity a) { paused = true; }
    public static void onResume(Activity a) { paused = false; }

    /**
     * Consent is only logged here, whereas the SDK passes it on to the mediated ad networks.
     */
    public static void setConsent(boolean consent) { Log.i(TAG, "Consent " + consent); }

    public static void setInterstitialListener(InterstitialListener l) { interstitialListener = l; }
    public static void setRewardedVideoListener(RewardedVideoListener l) { videoListener = l; }

    private static IronSourceError loadError() {
        if (activity == null) return new IronSourceError(508, "Init not called");
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null || !info.isConnected() ? new IronSourceError(520, "No internet connection") : null;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static IronSourceBannerLayout createBanner(Activity a, ISBannerSize size) { return new IronSourceBannerLayout(a, size); }

    public static void loadBanner(final IronSourceBannerLayout banner) {
        post(new Runnable() {
            public void run() { banner.loaded(loadError()); }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroyed = true;
        banner.removeAllViews();
    }

    /**
     * Fills whenever init has run and a network is connected; the SDK can also fail for lack of an
     * ad.
     */
    public static void loadInterstitial() {
        post(new Runnable() {
            public void run() {
                IronSourceError err = loadError();
                interstitialReady = err == null;
                if (interstitialListener == null) return;
                if (interstitialReady) interstitialListener.onInterstitialAdReady();
                else interstitialListener.onInterstitialAdLoadFailed(err);
            }
        });
    }

    public static boolean isInterstitialReady() { return interstitialReady; }

    /** No capping is set for any placement of this app, so none is ever capped. */
    public static boolean isInterstitialPlacementCapped(String placement) { return false; }
    /**
     * Always false here, whereas the SDK checks the placement's capping and pacing settings.
     */
    public static boolean isRewardedVideoPlacementCapped(String placement) { return false; }

    public static void showInterstitial(String placement) {
        final InterstitialListener l = interstitialListener;
        if (!interstitialReady || paused) {
            l.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        interstitialReady = false;
        // Nothing is drawn here; the SDK shows a full-screen ad and closes only when the user
        // dismisses it.
        l.onInterstitialAdOpened();
        l.onInterstitialAdShowSucceeded();
        post(new Runnable() {
            public void run() { l.onInterstitialAdClosed(); }
        });
    }

    private static void loadRewardedVideo() {
        post(new Runnable() {
            public void run() {
                boolean available = loadError() == null;
                if (available != videoAvailable) {
                    videoAvailable = available;
                    if (videoListener != null) videoListener.onRewardedVideoAvailabilityChanged(available);
                }
            }
        });
    }

    public static boolean isRewardedVideoAvailable() { return videoAvailable; }

    public static void showRewardedVideo(String placement) {
        final RewardedVideoListener l = videoListener;
        if (!videoAvailable || paused) {
            l.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        videoAvailable = false;
        l.onRewardedVideoAvailabilityChanged(false);
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoAdStarted();
        post(new Runnable() {
            public void run() {
                l.onRewardedVideoAdEnded();
                // Fixed reward of 1 named "reward", whereas the SDK pays the name and amount set
                // for the placement.
                l.onRewardedVideoAdRewarded(new Placement("reward", 1));
                l.onRewardedVideoAdClosed();
                loadRewardedVideo();
            }
        });
    }
}
