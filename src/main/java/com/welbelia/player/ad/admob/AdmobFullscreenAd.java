/*
 * Wraps AdMob interstitial and rewarded video ads as a fullscreen ad provider for the game wrapper
 * activity. The constructor reads ad unit ids and targeting flags from resources. It configures
 * and initializes MobileAds when an app id is present, then creates each ad object that has a unit
 * id and starts loading one ad of each. The app asks for an ad through requestAd or
 * requestRewardAd, and outcomes that end a request (shown and closed, clicked away, not available,
 * or failed with ads disabled) are reported back through finishedRequest. Activity lifecycle calls
 * go to the rewarded ad and to an optional mediation adapter created by reflection.
 */
package com.welbelia.player.ad.admob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.GSMetrics;
import com.welbelia.player.R;
import com.welbelia.player.ad.base.GSFullScreenAdProvider;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdmobFullscreenAd extends GSFullScreenAdProvider {

    private static final String PROVIDER = "admob";
    private static final String LOG_TAG = "GSAds_Fullscreen";

    /**
     * False until the constructor finishes setup with at least one ad unit. Any exception during
     * setup, or an interstitial load failure, sets it back to false, after which requestAd does
     * nothing and requestRewardAd only answers through finishedRequest.
     */
    private boolean mEnabled = false;
    private InterstitialAd mInterstitial;
    private RewardedVideoAd mRewardAd;
    /**
     * Set when the app asks for an interstitial before one has loaded. The interstitial onAdLoaded
     * callback checks it and re-runs requestAd to show the ad; showing the ad or a disabling load
     * failure clears it.
     */
    private boolean mAdRequestPending = false;
    private boolean isDebugging = false;

    private String interstitialAdUnit;
    private String rewardVideoAdUnit;
    /**
     * Filled by configure from resources, with null turned into an empty string so the isEmpty
     * checks elsewhere never meet null; an empty value means that feature is off.
     */
    private String testDeviceId, legacyAdUnit, appId;
    private boolean isDesignedForFamilies = true;
    private boolean isChildDirected = true;
    private String maxAdContentRating = "";

    /**
     * Stays null unless resources turn Chartboost mediation on and the adapter class loads, and
     * every use below is guarded by a null check.
     */
    private MediationAdapter mediationAdapter;

    public AdmobFullscreenAd() {
        try {
            GSGameWrapperActivity activity = (GSGameWrapperActivity) GSPlayerActivity.Instance;

            isDebugging = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            // configure returns false when no ad unit of any kind is set, so the provider stays
            // disabled and no MobileAds call is made.
            if (!configure(activity)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "Admob - No Ad Unit, Disabled");
                mEnabled = false;
            } else {

                // The request configuration is set before MobileAds.initialize so the
                // child-directed, under-age and content rating tags apply to the first ad
                // requests. With no app id neither step runs, yet the ad objects below are still
                // created.
                if (!appId.isEmpty()) {
                    RequestConfiguration.Builder reqConfigBuilder = MobileAds.getRequestConfiguration().toBuilder();
                    if (isChildDirected) {
                        reqConfigBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
                        reqConfigBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
                    }
                    if (!maxAdContentRating.isEmpty()) {
                        reqConfigBuilder.setMaxAdContentRating(maxAdContentRating);
                    }
                    MobileAds.setRequestConfiguration(reqConfigBuilder.build());

                    Log.d(LOG_TAG, "Admob App Id: " + appId);
                    MobileAds.initialize(activity, appId);
                }

                if (!interstitialAdUnit.isEmpty())
                    setupInterstitialAds(activity);

                if (!rewardVideoAdUnit.isEmpty())
                    setupRewardVideoAds(activity);

                // Enabled even when only the legacy unit was set, because configure has copied it
                // into both unit fields by now.
                mEnabled = true;
            }
        } catch (Exception err) {
            // Any exception, including a null activity instance or a failed cast, leaves ads
            // disabled instead of escaping the constructor.
            mEnabled = false;
            Log.e(LOG_TAG, "Error initializing AdMob: " + err);
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onStart() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onStart");
        if (mediationAdapter != null)
            mediationAdapter.onStart();
    }

    @Override
    public void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onPause");
        // Only the rewarded ad receives pause, resume and destroy calls bound to the activity; the
        // interstitial object gets no lifecycle calls here.
        if (mRewardAd != null)
            mRewardAd.pause(GSPlayerActivity.Instance);
        if (mediationAdapter != null)
            mediationAdapter.onPause();
    }

    @Override
    public void onResume() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onResume");
        if (mRewardAd != null)
            mRewardAd.resume(GSPlayerActivity.Instance);
        if (mediationAdapter != null)
            mediationAdapter.onResume();
    }

    @Override
    public void onStop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onStop");
        if (mediationAdapter != null)
            mediationAdapter.onStop();
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onDestroy");
        if (mRewardAd != null)
            mRewardAd.destroy(GSPlayerActivity.Instance);
        if (mediationAdapter != null)
            mediationAdapter.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Returns the adapter's answer so Chartboost can consume the back press; without an
        // adapter the press is never consumed.
        if (mediationAdapter != null)
            return mediationAdapter.onBackPressed();

        return false;
    }

    @Override
    public void requestAd() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "requestAd - mEnabled = " + mEnabled + ", mInterstitial.isLoaded() = " + (mInterstitial != null && mInterstitial.isLoaded()));

        // When disabled the call returns silently, and finishedRequest is not called.
        if (mEnabled) {

            if (mInterstitial == null) {
                finishedRequest(); // no interstitial ad unit, send message back to app
            }
            else if (mInterstitial.isLoaded()) {
                mAdRequestPending = false;
                mInterstitial.show();
            }
            else {
                // The ad is still loading, so the request is parked for onAdLoaded. The app gets
                // no answer until the ad shows and closes, or until a load failure disables ads.
                mAdRequestPending = true;
            }
        }
    }

    @Override
    public void requestRewardAd() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "requestRewardAd - mEnabled = " + mEnabled + ", mRewardAd.isLoaded() = " + (mRewardAd != null && mRewardAd.isLoaded()));

        // Unlike requestAd, a rewarded ad that has not loaded yet is not queued: the app is
        // answered at once and giveVideoAdReward is never reached.
        if (mEnabled && mRewardAd != null && mRewardAd.isLoaded())
            mRewardAd.show();
        else
            finishedRequest(); // send message back to app
    }

    /**
     * Tells the wrapper activity that the current ad request is over, whatever the outcome. It is
     * called from the request methods, the disabling failure path and the close and click
     * callbacks of both ad types.
     */
    public void finishedRequest() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "finishedRequest");

        GSGameWrapperActivity activity = (GSGameWrapperActivity) GSPlayerActivity.Instance;
        activity.onAdFinished();
    }

    /**
     * Shared by both ad listeners. It logs a readable message for the SDK error code. Only when
     * disableAds is true (the interstitial listener passes true, the rewarded listener false) does
     * it turn the provider off and answer the app, so a parked request does not wait forever.
     */
    public void onAdFailedToLoad(int errCode, boolean disableAds) {

        Log.e(LOG_TAG, "onAdFailedToLoad errCode:" + errCode + " disableAds:" + disableAds);

        String errMsg;
        // Example: ERROR_CODE_NO_FILL logs "No ads to serve", while a code matched by none of the
        // four cases logs "Unknown error code: " followed by the number.
        switch (errCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errMsg = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errMsg = "Invalid ad placement or other invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errMsg = "No network connection";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errMsg = "No ads to serve";
                break;
            default:
                errMsg = "Unknown error code: " + errCode;
        }

        Log.e(LOG_TAG, "onAdFailedToLoad Error: " +  errMsg);

        if (disableAds) {
            // poor error msg, don't try to recover
            mEnabled = false;
            mAdRequestPending = false;
            finishedRequest(); // send message back to app
        }
    }

    private String blankIfNull(String string) {
        return string == null ? "" : string;
    }

    /**
     * Reads all ad settings from resources into the fields and, when the mediation flag is set,
     * tries to create the Chartboost adapter by class name. It then applies the legacy unit
     * fallback. Each of the three caught reflection failures is only logged and leaves
     * mediationAdapter null.
     */
    private boolean configure(GSGameWrapperActivity activity) {
        Resources res = activity.getResources();

        testDeviceId = blankIfNull( res.getString(R.string.GSAdmobTestDeviceId));
        appId = blankIfNull( res.getString(R.string.GSAdMobAdId));
        legacyAdUnit = blankIfNull( res.getString(R.string.GSAdMobAdUnit));
        interstitialAdUnit = blankIfNull( res.getString(R.string.GSAdmobInterstitialAdUnit));
        rewardVideoAdUnit = blankIfNull( res.getString(R.string.GSAdmobRewardVideoAdUnit));
        isChildDirected = res.getBoolean(R.bool.GSAdmobChildDirected);
        maxAdContentRating = blankIfNull( res.getString(R.string.GSAdmobAgeRating));
        boolean chartboostMediated = res.getBoolean(R.bool.GSAdmobChartboostMediated);
        Log.e(LOG_TAG, "Chartboost mediation enabled: " + (chartboostMediated? "true":"false"));
        if (chartboostMediated)
            try {
                // Created through its no-argument constructor. A ClassCastException, or an
                // exception thrown by that constructor, is not caught here and reaches the
                // constructor's catch, which disables ads.
                mediationAdapter = (MediationAdapter) Class.forName("com.welbelia.player.ad.admob.GSChartboostAdapter").newInstance();
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Chartboost Adapter not found.");
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "Chartboost Adapter couldn't be instantiated.");
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "Chartboost Adapter not accessible.");
            }

        // backwards compatibility if a legacy adunit but no interstitial or reward video
        if (!legacyAdUnit.isEmpty() && rewardVideoAdUnit.isEmpty() && interstitialAdUnit.isEmpty()) {
            // Example: legacy "X" with both newer units empty gives interstitial "X" and reward
            // "X"; if either newer unit is set, the legacy one is not copied.
            rewardVideoAdUnit = legacyAdUnit;
            interstitialAdUnit = legacyAdUnit;
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Admob - Legacy Ad Unit: " + legacyAdUnit);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Admob - Interstitial Ad Unit: " + interstitialAdUnit);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Admob - Reward Video Ad Unit: " + rewardVideoAdUnit);

        // returns true if any ad placements
        return !legacyAdUnit.isEmpty() || !rewardVideoAdUnit.isEmpty() || !interstitialAdUnit.isEmpty();
    }

    /**
     * Builds the interstitial, attaches a listener that ties SDK events to the request flow, and
     * starts the first load. The listener reloads after each close so a fresh ad is ready for the
     * next requestAd.
     */
    private void setupInterstitialAds(GSGameWrapperActivity activity) {
        if (!interstitialAdUnit.isEmpty()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Requesting interstitial ad for cache:" + interstitialAdUnit);

            mInterstitial = new InterstitialAd(activity);
            mInterstitial.setAdUnitId(interstitialAdUnit);

            // The anonymous listener calls back through this reference, reaching private members
            // such as createNewInterstitialAd and mAdRequestPending.
            final AdmobFullscreenAd ad = this;
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onAdClosed(Interstitial)");
                    ad.finishedRequest();
                    ad.createNewInterstitialAd();
                }

                @Override
                public void onAdFailedToLoad(int errCode) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onAdFailedToLoad(Interstitial)");
                    GSMetrics.trackAdLoadFailed(PROVIDER);
                    // An interstitial load failure disables the whole provider, rewarded ads
                    // included, and no reload is started.
                    ad.onAdFailedToLoad(errCode, true /* disableAds */);
                }

                @Override
                public void onAdLeftApplication() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onAdLeftApplication(Interstitial)");
                    GSMetrics.trackAdClicked(PROVIDER);
                    ad.finishedRequest();
                }

                @Override
                public void onAdLoaded() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onAdLoaded(Interstitial)");
                    // Shows an ad the app asked for while it was loading; a load with no waiting
                    // request just keeps the ad cached.
                    if (ad.mAdRequestPending) {
                        ad.requestAd();
                    }
                }

                @Override
                public void onAdOpened() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onAdOpened(Interstitial)");
                    GSMetrics.trackAdShown(PROVIDER);
                }
            });

            createNewInterstitialAd();
        }
    }

    /**
     * Uses the shared rewarded video instance for the activity; the ad unit is passed at each load
     * rather than set on the object.
     */
    private void setupRewardVideoAds(GSGameWrapperActivity activity) {
        if (!rewardVideoAdUnit.isEmpty()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Requesting reward video ad for cache:" + rewardVideoAdUnit);

            mRewardAd = MobileAds.getRewardedVideoAdInstance(activity);
            final AdmobFullscreenAd ad = this;
            mRewardAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem reward) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewarded(Reward)");
                    giveVideoAdReward(reward.getType(), reward.getAmount()); // currency, amount
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoCompleted()");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoAdClosed()");
                    ad.finishedRequest();
                    // Closing ends the request and starts loading the next rewarded ad, so one can
                    // be ready for a later requestRewardAd.
                    ad.createNewRewardVideoAd();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errCode) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoAdFailedToLoad()");
                    GSMetrics.trackAdLoadFailed(PROVIDER);
                    // Rewarded load failures are only logged. Ads stay enabled and no reload is
                    // started here, so later requestRewardAd calls answer at once with no ad.
                    ad.onAdFailedToLoad(errCode, false /* disableAds */);
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoAdLeftApplication()");
                    GSMetrics.trackAdClicked(PROVIDER);
                    ad.finishedRequest();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoAdLoaded()");
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoAdOpened()");
                    GSMetrics.trackAdShown(PROVIDER);
                }

                @Override
                public void onRewardedVideoStarted() {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        Log.d(LOG_TAG, "onRewardedVideoStarted()");
                    GSMetrics.trackAdShown(PROVIDER);
                }
            });

            createNewRewardVideoAd();
        }
    }

    /**
     * Starts a load into the existing interstitial, whose result arrives through the listener's
     * onAdLoaded or onAdFailedToLoad. Any exception while building or loading is logged and
     * swallowed.
     */
    private void createNewInterstitialAd() {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "createNewInterstitialAd - " + (mInterstitial != null));

        try {
            if (mInterstitial != null) {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                // A non-empty test device id registers this device for test ads on every request.
                if (!testDeviceId.isEmpty()) {
                    Log.i(LOG_TAG, "================ Using Test Device Id: " + testDeviceId);
                    adRequestBuilder.addTestDevice(testDeviceId);
                }

                // The adapter adds its own extras to the builder and receives the current consent
                // state before the request is built.
                if (mediationAdapter != null) {
                    mediationAdapter.updateRequest(adRequestBuilder);
                    mediationAdapter.updateConsent(consentGiven());
                }

                // Without consent, the "npa" extra set to "1" on the AdMob adapter requests
                // non-personalized ads.
                if (!consentGiven()) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }

                AdRequest adRequest = adRequestBuilder.build();
                mInterstitial.loadAd(adRequest);
            }
        }
        catch (Exception err) {
            Log.e(LOG_TAG,"Error loading AdMob ad: " + err);
        }
    }

    /**
     * Builds the request the same way as the interstitial path. The differences are that the AdMob
     * extras bundle is always attached, carrying the _noRefresh flag, and that the unit id is
     * given to loadAd.
     */
    private void createNewRewardVideoAd() {

        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "createNewRewardVideoAd - " + (mRewardAd != null));

            if (mRewardAd != null) {
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                if (!testDeviceId.isEmpty()) {
                    Log.i(LOG_TAG, "================ Using Test Device Id: " + testDeviceId);
                    adRequestBuilder.addTestDevice(testDeviceId);
                }

                if (mediationAdapter != null) {
                    mediationAdapter.updateRequest(adRequestBuilder);
                    mediationAdapter.updateConsent(consentGiven());
                }

                // Both AdMob extras share this one bundle, which is attached once after the
                // consent check.
                Bundle extras = new Bundle();
                extras.putBoolean("_noRefresh", true);

                if (!consentGiven()) {
                    Log.i(LOG_TAG, "No Personal Data Request");
                    extras.putString("npa", "1");
                }

                AdRequest adRequest = adRequestBuilder
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                mRewardAd.loadAd(rewardVideoAdUnit, adRequest);
            }
        }
        catch (Exception err) {
            Log.e(LOG_TAG,"Error loading AdMob reward ad: " + err);
        }
    }

    /**
     * Reports whether the system has an active, connected network; a null active network counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GSPlayerActivity.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
