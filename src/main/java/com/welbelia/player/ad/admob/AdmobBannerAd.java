/*
 * Supplies AdMob smart banners to the player's banner-ad framework. The constructor reads the ad
 * settings from app resources, merges them into the global MobileAds request configuration, starts
 * the SDK and picks the banner ad unit. getBanner then builds an ad request, creates a hidden
 * AdView and starts loading it. The listener shows the view once it loads, or destroys it if
 * loading fails. The _adView field is shared by getBanner, the listener, cleanupBanner and the
 * lifecycle methods, and each of them checks it for null first.
 */
package com.welbelia.player.ad.admob;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.GSMetrics;
import com.welbelia.player.R;
import com.welbelia.player.ad.base.GSBannerAdProvider;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

public class AdmobBannerAd extends GSBannerAdProvider {

    private final static String LOG_TAG = "GSAds";
    private final static String PROVIDER = "admob";
    private AdView _adView;
    private String _adUnit;
    private String _appId;
    private String _testDeviceId;
    private String _maxAdContentRating;
    private boolean _isChildDirected = true;
    private boolean _isDesignedForFamilies = true;

    public AdmobBannerAd(){

        _maxAdContentRating = "";

        GSGameWrapperActivity activity = (GSGameWrapperActivity) GSPlayerActivity.Instance;
        Resources res = activity.getResources();

        // getBanner calls isEmpty on this value without a null check, so it is forced to an empty
        // string rather than left null.
        _testDeviceId = res.getString(R.string.GSAdmobTestDeviceId);
        if(_testDeviceId == null){
            _testDeviceId = "";
        }

        // The builder starts from the current global configuration, so settings made elsewhere are
        // kept and only the values set below are overridden.
        RequestConfiguration.Builder reqConfigBuilder = MobileAds.getRequestConfiguration().toBuilder();

        _maxAdContentRating = res.getString(R.string.GSAdmobAgeRating);
        if(_maxAdContentRating != null && !_maxAdContentRating.isEmpty()){
            reqConfigBuilder.setMaxAdContentRating(_maxAdContentRating);
        }

        _isChildDirected =  res.getBoolean(R.bool.GSAdmobChildDirected);
        // Both tags are set only when the flag is true; when it is false, the existing
        // configuration's values stay in place.
        if(_isChildDirected){
            reqConfigBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
            reqConfigBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
        }

        RequestConfiguration requestConfiguration = reqConfigBuilder.build();
        // This configuration is process-wide and applies to every later ad request, including
        // those from other providers.
        MobileAds.setRequestConfiguration(requestConfiguration);

        _appId = res.getString(R.string.GSAdMobAdId);
        if (_appId != null && !_appId.isEmpty()) {
            // The SDK is initialized only when an app id is configured; with an empty id,
            // initialization is skipped here.
            MobileAds.initialize(activity, _appId);
        }

        _adUnit = res.getString(R.string.GSAdmobBannerAdUnit);
        if (_adUnit != null && !_adUnit.isEmpty()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "AdmobBannerAd - Ad Unit: " + _adUnit);
            }
        } else {
            // When no banner-specific unit is configured, the generic AdMob unit is used instead
            // and the provider is flagged with setIsReady(false).
            _adUnit = res.getString(R.string.GSAdMobAdUnit);
            setIsReady(false);
        }
    }

    @Override
	public View getBanner(int adFormat) {
        
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Admob.getBanner - " + Integer.toString(adFormat));
        }

        GSGameWrapperActivity activity = (GSGameWrapperActivity) GSPlayerActivity.Instance;

        AdRequest.Builder adReqBuilder = new AdRequest.Builder();

        // Without consent, the "npa" extra set to "1" asks AdMob through its adapter to serve
        // non-personalized ads.
        if(!consentGiven()){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Admob.getBanner - Ad not personalized.");
            }
            // Admob - Personlization
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adReqBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // An empty test device id, the default when none is configured, adds no test device.
        if(!_testDeviceId.isEmpty()){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Admob.getBanner - Adding test device:" + _testDeviceId);
            }
            adReqBuilder.addTestDevice(_testDeviceId);
        }

        AdRequest adRequest = adReqBuilder.build();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Admob.getBanner - Creating adview.");
        }

        AdView adView = new AdView(activity);
        // The view starts hidden and stays out of the layout until onAdLoaded makes it visible, so
        // an unfilled banner takes no space.
        adView.setVisibility(View.GONE);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(_adUnit);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Admob.getBanner - Ad loaded.");
                }
                // The callbacks use the _adView field, not the local view. They therefore act on
                // whichever view the field currently holds, and do nothing once cleanupBanner or a
                // failed load has set it to null.
                if (_adView != null) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Admob.getBanner - Ad visible.");
                    }

                    _adView.setVisibility(View.VISIBLE);
                }

			}

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The failure is counted on every call, even when the view was already cleared.
                GSMetrics.trackAdLoadFailed(PROVIDER);
                // Called to indicate that an ad request failed. The value of errorCode
                // is one of the ERROR_CODE values defined in AdRequest.
                if(_adView != null){
                    String errMsg;
                    switch (errorCode) {
                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                            errMsg = "internal error";
                                break;
                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                            errMsg = "invalid ad id or other invalid request";
                            break;
                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                            errMsg = "no network connection";
                            break;
                        case AdRequest.ERROR_CODE_NO_FILL:
                            errMsg = "no ads to serve";
                            break;
                        default:
                            // Any code outside the four known AdRequest codes is logged with its
                            // number, for example "unknow error code: 7".
                            errMsg = "unknow error code: " + errorCode;
                    }

                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "AdmobBannerAd.onAdFailedToLoad: " + errMsg);
                    }

                    // A failed view is destroyed and the field cleared, so later pause, resume and
                    // cleanup calls skip it.
                    _adView.destroy();
                    _adView = null;
                }
                
            }

            @Override
            public void onAdOpened() {
                // An opened ad overlay is counted as a shown ad.
                GSMetrics.trackAdShown(PROVIDER);
                // Called to indicate that an ad, triggered by user action, is about
                // to present a full screen overlay.
            }

            @Override
            public void onAdClosed() {
                // Called to indicate that the ad the user triggered from the ad view is
                // finished presenting a full screen overlay and has been removed.
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the app through the ad is counted as a click.
                GSMetrics.trackAdClicked(PROVIDER);
                // Called to indicate that the user has exited the app from an ad
                // triggered from the ad view.
            }
        });

        adView.loadAd(adRequest);
        
        // Storing the view lets the listener, cleanupBanner and the lifecycle methods reach it.
        // Each getBanner call replaces the previous reference.
        _adView = adView;

        return _adView;
	}

    @Override
    public void cleanupBanner(){
        if(_adView != null){
            // The view is hidden before it is destroyed, and then the field is cleared so later
            // lifecycle calls do nothing.
            _adView.setVisibility(View.GONE);
            _adView.destroy();
            _adView = null;
        }
    }

    @Override
    public void onPause() {
             if (_adView != null)
            {
                // Pause and resume are forwarded to the current view, if there is one, to follow
                // the host activity's lifecycle.
                _adView.pause();
            }
    }

    @Override
    public void onResume() {
               if (_adView != null) {
            _adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (_adView != null) {
            // Unlike cleanupBanner, this destroys the view but leaves the field set.
            _adView.destroy();
        }
    }

}
