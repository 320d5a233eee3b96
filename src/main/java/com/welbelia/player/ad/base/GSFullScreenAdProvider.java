/*
 * Contract for full-screen ad providers: lifecycle hooks, back-press handling, an enabled check,
 * and interstitial and reward requests, with consent handling from GSAdConsentChecker. Subclasses
 * report a granted reward through giveVideoAdReward, which raises a GiveAdReward event on the Lua
 * game state and logs any failure.
 */
package com.welbelia.player.ad.base;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GameState;

abstract public class GSFullScreenAdProvider extends GSAdConsentChecker {

    public static final String LOG_TAG = "GSAds_Fullscreen";

    public abstract void onStart();
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onStop();
    public abstract void onDestroy();
    public abstract boolean onBackPressed();

    abstract public boolean isEnabled();
    abstract public void requestAd();
    abstract public void requestRewardAd();

    protected void giveVideoAdReward(String token, int count)
    {
        String[] info = new String[] { token, Integer.toString(count) };
        try {
            GameState.RaiseExternalEvent(GSPlayerActivity.getLuaState(), "GiveAdReward", info, 2);
        } catch(Exception err) {
            android.util.Log.e(LOG_TAG, "Unable to send video ad reward to lua: " + err.toString());
        }
    }
}
