/*
 * Decides whether and when to show a full-screen or reward ad, and drives one provider chosen at
 * construction. The constructor takes the provider name and timing settings from a weighted random
 * pick in adproviders.json, or else from app resources, then builds the provider class by
 * reflection. showAd checks several things in turn: the start-of-game and between-scene flags, the
 * provider name, ad type 0, the time since the last ad and the provider's isEnabled. If all pass,
 * it asks the provider on the UI thread. Every path that shows nothing calls the activity's
 * onAdFinished at once, and _isShowingAd blocks new requests until this manager's onAdFinished
 * clears it.
 */
package com.welbelia.player.ad.base;

import android.app.Activity;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import com.welbelia.common.GSIFullScreenAdManager;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GSFullScreenAdManager implements GSIFullScreenAdManager {

    static final protected String LOG_TAG = "GSAds_Fullscreen";

    private String _selectedProvider;

    private boolean _showAtStart;
    private boolean _showBetweenScenes;
    /**
     * Minimum gap in seconds between ads; 10 until set from the JSON or the
     * InterstitialAdDelaySecs resource.
     */
    private long _secsBetweenViews;
    /**
     * Time of the last ad request in whole seconds of SystemClock.elapsedRealtime; 0 until a
     * request is made.
     */
    private long _lastTimeAdShown;
    private int _privacyConsentState;

    private GSFullScreenAdProvider _provider;
    /**
     * True from the moment an ad is requested until onAdFinished runs on this manager; while true,
     * showAd returns at once.
     */
    private boolean _isShowingAd;

    public GSFullScreenAdManager() {
        _selectedProvider = null;
        _showAtStart = false;
        _showBetweenScenes = false;
        _secsBetweenViews = 10;
        _lastTimeAdShown = 0;
        _privacyConsentState = -2;

        GSPlayerActivity activity = GSPlayerActivity.Instance;

        try {
            // Load the adproviders.json file from private 
            // file system or assets
            JSONObject providerInfo = loadProviders(activity);

            // A file whose percentages pick no entry gives null here and an empty name, which
            // turns ads off and skips the resource fallback below. Only an exception thrown before
            // the name is read leaves it null.
            if (providerInfo != null) {
                _selectedProvider = providerInfo.getString("provider");
                _showAtStart = providerInfo.getBoolean("showAtStart");
                _showBetweenScenes = providerInfo.getBoolean("showBetweenScenes");
                _secsBetweenViews = providerInfo.getInt("secsBetweenViews");
            } else {
                _selectedProvider = "";
            }
            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "Picked from application.json file: " + _selectedProvider);
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "Error loading provider info.", e);
        }

        // If no provider selected from .json file, load
        // provider from manifest
        Resources resources = activity.getResources();
        
        // Reached when reading or parsing adproviders.json failed before the name was set; this
        // path turns start ads off and between-scene ads on.
        if (_selectedProvider == null) {
            _selectedProvider = activity.getString(resources.getIdentifier("GSInterstitialAdProvider", "string", activity.getPackageName()));
            _showAtStart = false;
            _showBetweenScenes = true;
            _secsBetweenViews = resources.getInteger(R.integer.InterstitialAdDelaySecs);

            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "Picked from manifest: " + _selectedProvider);
            }
        }

        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "Full Screen Ad Provider: " + _selectedProvider);
        }

        // Names are matched case-sensitively here. A name outside the four listed leaves _provider
        // null without an error log.
        if (_selectedProvider != null && !_selectedProvider.isEmpty()) {
             String providerClassString = null;

            if (_selectedProvider.equals("chartboost")) {
                providerClassString = "com.welbelia.player.ad.chartboost.ChartboostFullscreenAd";
            } else if (_selectedProvider.equals("admob")) {
                providerClassString = "com.welbelia.player.ad.admob.AdmobFullscreenAd";
            } else if (_selectedProvider.equals("tapdaq")) {
                providerClassString = "com.welbelia.player.ad.tapdaq.TapdaqFullscreenAd";
            } else if (_selectedProvider.equals("ironsrc")) {
                providerClassString = "com.welbelia.player.ad.ironsource.IronSourceFullscreenAd";
            }

            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "Fullscreen Ad Provider class: " + providerClassString);
             }

            // Instantiate the appropriate provider class
            Class<?> providerClass = null;
            if (providerClassString != null) {
                // Try to find declared class by name
                try {
                    providerClass = Class.forName(providerClassString);
                } catch(Exception err) {
                    android.util.Log.e(LOG_TAG, "Ad Provider class not found: " + providerClassString, err);
                }

                // Create a new instance of that class using 
                // a parameterless constructor
                if (providerClass != null) {
                    try {
                        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            android.util.Log.d(LOG_TAG, "Instantiating Fullscreen Ad Provider class " + providerClassString);
                        }
                        // getConstructor() needs a public no-argument constructor; any failure is
                        // logged and leaves _provider null.
                        Constructor<?> theConstructor = providerClass.getConstructor();
                        _provider = (GSFullScreenAdProvider)theConstructor.newInstance();
                    } catch(Exception err) {
                        android.util.Log.e(LOG_TAG,"Unable to create Full Screen Ad provider: " + _selectedProvider, err);
                    }
                } else {    
                    android.util.Log.e(LOG_TAG, "Unknown Full Screen Ad provider requested: " + _selectedProvider);
                }
            }
        }        

        _isShowingAd = false;
    }

    /**
     * Reads adproviders.json from app-private storage, or from the bundled asset when that open
     * fails, and picks one entry of its providers array by a weighted draw. A draw from 1 to 100
     * is reduced by each skipped entry's percentToUse until it falls within one. For example, with
     * 30 and 50 and a draw of 45, the first is skipped leaving 15, and the second is chosen. With
     * a draw of 90, the same list runs out and null is returned. A missing asset or bad JSON
     * throws to the caller.
     */
    private static JSONObject loadProviders(Activity activity) throws IOException, JSONException {
        JSONObject selectedProvider = null;
        InputStreamReader stream = null;

        // Try to read from private file system
        try {
            // Check private file system
            stream = new InputStreamReader(activity.openFileInput("adproviders.json"));
        } catch(Exception e) {
            // Read from asset
            stream = new InputStreamReader(activity.getAssets().open("adproviders.json"));
        }

        // Convert stream to string
        BufferedReader rd = new BufferedReader(stream);
        StringBuilder jsonBuilder = new StringBuilder();
        String inputStr;
        while ((inputStr = rd.readLine()) != null)
            jsonBuilder.append(inputStr);
        rd.close();

        // Create random number between 1 and 100
        int randNum = (int)(Math.random() * 100.0) + 1;

        // Parse string as json
        JSONTokener tokener = new JSONTokener(jsonBuilder.toString());
        JSONObject rootObject = new JSONObject(tokener);
        JSONArray providers = rootObject.getJSONArray("providers");

        // Compare randNum to percentToUse to get provider
        int providerCount = providers.length();
        for (int ii = 0; ii < providerCount; ii++) {
            JSONObject currentProvider = providers.optJSONObject(ii);
            int percentToUse = currentProvider.getInt("percentToUse");

            // A provider with no positive percentage can't be chosen
            if (percentToUse > 0 && randNum <= percentToUse) {
                selectedProvider = currentProvider;
                break;
            } else {
                randNum -= percentToUse;
            }
        }

        return selectedProvider;
    }

    @Override
    public void onStart() {
        if (_provider != null) {
            _provider.onStart();
        }
    }

    @Override
    public void onPause() {
        if (_provider != null) {
            _provider.onPause();
        }
    }

    @Override
    public void onResume() {
        if (_provider != null) {
            _provider.onResume();
        }

        // When resume finds an ad still marked as showing, the activity is told the ad finished so
        // the game can go on; the flag itself is cleared only by onAdFinished.
        if(_isShowingAd) {
            GSPlayerActivity activity = GSPlayerActivity.Instance;        
            activity.onAdFinished();
        }
    }

    @Override
    public void onStop() {
        if (_provider != null) {
            _provider.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (_provider != null) {
            _provider.onDestroy();
        }
    }

    /**
     * Lets the provider take the back press while it shows an ad; false without a provider.
     */
    @Override
    public boolean onBackPressed() {
        return _provider != null ? _provider.onBackPressed() : false;
    }

    /**
     * Clears the showing flag so the next showAd can go ahead. The time computed here is only
     * logged; the interval counts from the request time stamped in showAd.
     */
    @Override
    public void onAdFinished() {
       long currentTime = SystemClock.elapsedRealtime() / 1000;

        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSFullScreenAdManager.onAdFinished currentTime=" + currentTime + ", _lastTimeAdShown = " + _lastTimeAdShown);
        }

        _isShowingAd = false;
    }

    /**
     * _provider is only assigned in the constructor, so when it is null here it stays null and the
     * state is only kept in the field.
     */
    @Override
    public void updateConsentState(int state) {
        _privacyConsentState = state;

        if (_provider != null) {
            _provider.setConsentState(_privacyConsentState);
        } else {
            android.util.Log.d(LOG_TAG, "Setting consent state before banner provider init.");
        }
    }

    /**
     * showAdType 0 means no ad and 2 asks for a reward ad; any other non-zero type asks for an
     * interstitial. startOfGame decides which flag, _showAtStart or _showBetweenScenes, must be
     * set.
     */
    @Override
    public void showAd(final int showAdType, boolean startOfGame) {
        
        if(_isShowingAd){
            return;
        }
        
        boolean shouldFireRewardCompletedEvent = false;
        
        GSPlayerActivity activity = GSPlayerActivity.Instance;

        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSFullScreenAdManager.showAd startOfGame=" + startOfGame + ", _showAtStart " + _showAtStart +
                    ", _showBetweenScenes = " + _showBetweenScenes);
        }

        // Skip when the matching flag is off. For example, startOfGame false with
        // _showBetweenScenes false makes both tests true, so no ad is shown.
        if (!startOfGame || !_showAtStart)  // Start of game cases
            if (startOfGame || !_showBetweenScenes) // Between scenes cases
                shouldFireRewardCompletedEvent = true;
        
        if (!shouldFireRewardCompletedEvent && android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSFullScreenAdManager.showAd _selectedProvider=" + _selectedProvider +
                    ", _selectedProvider.isEmpty() = " + _selectedProvider.isEmpty() + ", showAdType " + showAdType);
        }

        // make sure an ad was selected (ad type 0 means no ads)
        if (!shouldFireRewardCompletedEvent)
            if (_selectedProvider == null || _selectedProvider.isEmpty() || showAdType == 0)
                shouldFireRewardCompletedEvent = true;

        // if we should show an ad, make sure enough time has passed
        if (!shouldFireRewardCompletedEvent) {

            long currentTime = SystemClock.elapsedRealtime() / 1000;

            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "GSFullScreenAdManager.showAd currentTime=" + currentTime + ", _lastTimeAdShown = " + _lastTimeAdShown);
            }

            boolean canPlayAd = false;
            // The test is strictly greater. With _secsBetweenViews at 10 and the last ad at 100 s,
            // a request at 110 s is refused and one at 111 s is allowed.
            if (showAdType != 0 && (currentTime - _lastTimeAdShown) > _secsBetweenViews)
                canPlayAd = true;

            if (canPlayAd) {
                if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    android.util.Log.d(LOG_TAG, "Can Play Ad " + (_provider != null ? "Provider Enabled" : "No Provider"));
                }

                if (_provider != null) {
                    // check provider
                    if (_provider.isEnabled()) {
                        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            android.util.Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Showing ad - type:" + showAdType);
                        }
                        
                        // Set before posting, so a second showAd arriving before the UI thread
                        // runs is refused; the time is stamped at the request, not when the ad
                        // ends.
                        _isShowingAd = true;
                        
                        _lastTimeAdShown = currentTime;
                        
                        activity.runOnUiThread(new Runnable() {
                                public void run() {
                                // ad type 2 is a reward ad
                                if (showAdType == 2) {
                                    Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Reward Ad");
                                    _provider.requestRewardAd();
                                } else {
                                    Log.d(LOG_TAG, "GSFullScreenAdManager.showAd - Interstitial Ad");
                                    _provider.requestAd();
                                }
                            }
                            });

                    } else {
                        shouldFireRewardCompletedEvent = true;
                    }
                } else {
                    shouldFireRewardCompletedEvent = true;
                }
            } else {
                shouldFireRewardCompletedEvent = true;
            }
        }
        
        // If some condition occured to stop the presentation of the ad, go ahead and notify GS
        // That everything is finished so the game doesn't get stuck...
        if(shouldFireRewardCompletedEvent){
            activity.onAdFinished();
        }
    }

}
