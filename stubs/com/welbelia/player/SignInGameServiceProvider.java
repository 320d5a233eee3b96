// Stand-in for a game-services (sign-in service) provider: signs in on initialize, keeps the best score per leaderboard
// and the achievement progress in memory, and logs overlays, pop-up location and toasts.
package com.welbelia.player;

import android.content.Intent;
import android.util.Log;

import com.welbelia.common.GameServiceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInGameServiceProvider implements GameServiceProvider {
	private static final String LOG_TAG = "GSGameServices";
	public static SignInGameServiceProvider Instance;

	public final Map<String, Long> scores = new ConcurrentHashMap<String, Long>();
	public final Map<String, Float> achievements = new ConcurrentHashMap<String, Float>();
	public String popUpLocation = "top";
	public boolean toastsEnabled = true;
	private boolean _signedIn;

	public SignInGameServiceProvider() {
		Instance = this;
	}

	public void initialize() { _signedIn = true; Log.i(LOG_TAG, "signed in"); }
	public boolean getIsServiceReady() { return _signedIn; }

	public void submitLeaderboardScore(String leaderboardID, long score) {
		if (!_signedIn) return;
		Long best = scores.get(leaderboardID);
		if (best == null || score > best) scores.put(leaderboardID, score);
		Log.i(LOG_TAG, "score " + leaderboardID + "=" + score);
	}

	public void updateAchievementProgress(String achievementID, float percentComplete) {
		if (!_signedIn) return;
		Float old = achievements.get(achievementID);
		achievements.put(achievementID, Math.min(100f, Math.max(old == null ? 0f : old, percentComplete)));
		Log.i(LOG_TAG, "achievement " + achievementID + "=" + percentComplete);
	}

	public void showLeaderboardsOverlay() { Log.i(LOG_TAG, "leaderboards overlay " + scores); }
	public void showAchievementsOverlay() { Log.i(LOG_TAG, "achievements overlay " + achievements); }
	public void resetAchievements() { achievements.clear(); }
	public void setPopUpLocation(String direction) { popUpLocation = direction; }
	public void setToastsEnabled(boolean enabled) { toastsEnabled = enabled; }
	public void onActivityResult(int request, int response, Intent data) { }
	public void onResume() { }
	public void onPause() { }
}
