// Stand-in for the Chartboost SDK: Chartboost (session start, framework, consent, delegate, back press, caching and
// showing interstitials and rewarded videos by location). Caching fills unless the session is not started or there
// is no network; a shown ad plays and closes (a video pays its reward first) unless back is pressed while it shows;
// a closed ad's location is cached again.
package com.chartboost.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    public enum CBFramework { CBFrameworkWelbeLia }
    public enum CBPIDataUseConsent { UNKNOWN, NO_BEHAVIORAL, YES_BEHAVIORAL }

    static final String TAG = "Chartboost";
    /**
     * Every completed rewarded video pays this fixed amount in this stub, while the real SDK
     * reports the reward set for the location on the Chartboost dashboard.
     */
    private static final int REWARD = 1;
    private static Context context;
    private static ChartboostDelegate delegate = new ChartboostDelegate() {};
    private static final Set<String> interstitials = new HashSet<>(), videos = new HashSet<>();
    private static Object[] showing;

    public static void startWithAppId(Context c, String appId, String appSignature) {
        if (appId == null || appId.isEmpty() || appSignature == null || appSignature.isEmpty()) {
            Log.e(TAG, "startWithAppId: app id and signature are required");
            return;
        }
        context = c.getApplicationContext();
        interstitials.clear();
        videos.clear();
        showing = null;
        Log.i(TAG, "Session started for " + appId);
    }

    public static void setFramework(CBFramework framework, String version) {
        Log.i(TAG, "Framework " + framework + " " + version);
    }

    /**
     * Only logs the consent; the real SDK keeps it and applies it to later ad requests.
     */
    public static void setPIDataUseConsent(Context c, CBPIDataUseConsent consent) {
        Log.i(TAG, "PI data use consent " + consent);
    }

    public static void setDelegate(ChartboostDelegate d) { delegate = d; }

    static CBImpressionError loadError() {
        if (context == null) return CBImpressionError.SESSION_NOT_STARTED;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null || !info.isConnected() ? CBImpressionError.INTERNET_UNAVAILABLE : null;
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static void cacheInterstitial(String location) { cache(location, false); }
    public static void cacheRewardedVideo(String location) { cache(location, true); }
    public static boolean hasInterstitial(String location) { return interstitials.contains(location); }
    public static boolean hasRewardedVideo(String location) { return videos.contains(location); }
    public static void showInterstitial(String location) { show(location, false); }
    public static void showRewardedVideo(String location) { show(location, true); }

    private static void cache(final String location, final boolean video) {
        if (!video && !delegate.shouldRequestInterstitial(location)) return;
        post(new Runnable() {
            public void run() {
                CBImpressionError err = loadError();
                if (err != null) fail(location, video, err);
                else if ((video ? videos : interstitials).add(location)) {
                    if (video) delegate.didCacheRewardedVideo(location);
                    else delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    private static void fail(String location, boolean video, CBImpressionError err) {
        Log.w(TAG, "Load failed at " + location + ": " + err);
        if (video) delegate.didFailToLoadRewardedVideo(location, err);
        else delegate.didFailToLoadInterstitial(location, err);
    }

    private static void show(final String location, final boolean video) {
        if (showing != null) {
            fail(location, video, CBImpressionError.IMPRESSION_ALREADY_VISIBLE);
            return;
        }
        if (!(video ? videos : interstitials).remove(location)) {
            fail(location, video, CBImpressionError.NO_AD_FOUND);
            return;
        }
        if (!(video ? delegate.shouldDisplayRewardedVideo(location) : delegate.shouldDisplayInterstitial(location))) return;
        final Object[] impression = showing = new Object[] { location, video };
        if (video) {
            delegate.willDisplayVideo(location);
            delegate.didDisplayRewardedVideo(location);
        } else {
            delegate.didDisplayInterstitial(location);
        }
        // Unlike the real SDK, where the ad stays on screen until the user closes it, the
        // impression ends by itself on the next main-loop turn.
        post(new Runnable() {
            public void run() {
                if (showing != impression) return;
                if (video) delegate.didCompleteRewardedVideo(location, REWARD);
                close();
            }
        });
    }

    private static void close() {
        String location = (String) showing[0];
        boolean video = (Boolean) showing[1];
        showing = null;
        if (video) {
            delegate.didCloseRewardedVideo(location);
            delegate.didDismissRewardedVideo(location);
        } else {
            delegate.didCloseInterstitial(location);
            delegate.didDismissInterstitial(location);
        }
        cache(location, video);
    }

    /** Closes the ad on screen, if any; true when the press was taken. */
    public static boolean onBackPressed() {
        if (showing == null) return false;
        close();
        return true;
    }
}
