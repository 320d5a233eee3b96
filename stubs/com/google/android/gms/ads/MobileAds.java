// Stand-in for the Google Mobile Ads SDK: MobileAds (initialise, global request configuration, rewarded video
// instance) and the stand-in's ad server: a request fills unless its ad unit is empty or there is no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;

public final class MobileAds {
    static final String TAG = "Ads";
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, String applicationId) {
        Log.i(TAG, "Initialized with app id " + applicationId);
    }

    public static RequestConfiguration getRequestConfiguration() { return configuration; }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        configuration = requestConfiguration;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) { return new RewardedVideoAd(context); }

    /** Serves one request on the main thread later: onResult gets -1 for a filled ad, else an AdRequest.ERROR_CODE_*. */
    public static void serve(final Context context, final String adUnit, final AdRequest request, final ResultCallback onResult) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                int result = -1;
                if (adUnit == null || adUnit.isEmpty()) {
                    result = AdRequest.ERROR_CODE_INVALID_REQUEST;
                } else {
                    ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                    if (info == null || !info.isConnected()) result = AdRequest.ERROR_CODE_NETWORK_ERROR;
                }
                StringBuilder extras = new StringBuilder();
                for (Map.Entry<Class<?>, Bundle> e : request.extras.entrySet())
                    extras.append(' ').append(e.getKey().getSimpleName()).append(e.getValue());
                Log.i(TAG, "Ad request unit=" + adUnit + " result=" + result + " testDevices=" + request.testDevices
                        + " " + configuration + " extras:" + extras);
                onResult.onResult(result);
            }
        });
    }

    public interface ResultCallback { void onResult(int result); }
}
