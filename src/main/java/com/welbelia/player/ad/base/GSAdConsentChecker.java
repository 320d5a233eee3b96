/*
 * Holds one privacy consent state for ad code and saves it in the player activity's private
 * preferences under one key. The value -3 means "not set": setConsentState ignores it, and
 * consentGiven replaces it with the saved value. That saved value is read once into a static
 * shared by every instance, or is -2 when nothing was saved. Only states above -2 are written.
 * consentGiven is true only for state 1, and GSPlayerActivity.Instance must exist before either
 * method reads or writes preferences.
 */
package com.welbelia.player.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbelia.common.GSPlayerActivity;

public class GSAdConsentChecker {
    static final private String CONSENT_PREF_KEY = "GSConsentState";
    static final private String CHECKER_LOG_TAG = "GSAds";
    static private int lastPrefConsentState = -3;

    private int consentState = -3;

    public void setConsentState(int state) {
        if (state != -3 && state != consentState) {
            consentState = state;

            // States of -2 and below stay in memory only. A saved value such as 0 or 1 is
            // committed at once and also updates the static cache, so other instances still
            // holding -3 pick it up on their next consentGiven call.
            if (consentState > -2) {
                // Store new consentState
                SharedPreferences sharedPref = GSPlayerActivity.Instance.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(CONSENT_PREF_KEY, consentState);
                editor.commit();
                lastPrefConsentState = consentState;
            }
         }
    }

    public boolean consentGiven() {
        if (android.util.Log.isLoggable(CHECKER_LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(CHECKER_LOG_TAG, "================= Figuring out consent state");
        }
        // If no value was yet set, set to the last one stored...
        if(lastPrefConsentState == -3) {
            SharedPreferences sharedPref = GSPlayerActivity.Instance.getPreferences(Context.MODE_PRIVATE);
            lastPrefConsentState = sharedPref.getInt(CONSENT_PREF_KEY, -2);
            if (android.util.Log.isLoggable(CHECKER_LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(CHECKER_LOG_TAG, "Loaded Consent State: " + lastPrefConsentState);
            }
        }
        if (consentState == -3) {
            consentState = lastPrefConsentState;
        }
        if (android.util.Log.isLoggable(CHECKER_LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(CHECKER_LOG_TAG, "Consent State: " + consentState);
        }
        return (consentState == 1);
    }
}
