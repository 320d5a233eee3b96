/*
 * Contract that every game service backend implements, so that GameServices can forward
 * leaderboard, achievement, pop-up and toast settings, activity results and pause/resume calls to
 * it.
 */
package com.welbelia.common;

import android.content.Intent;

public interface GameServiceProvider {
	abstract void initialize();
	abstract boolean getIsServiceReady();
	abstract void submitLeaderboardScore(final String leaderboardID, long score);
	abstract void showLeaderboardsOverlay();
	abstract void updateAchievementProgress(final String achievementID, float percentComplete);
	abstract void showAchievementsOverlay();
	abstract void resetAchievements();
	abstract void setPopUpLocation(String direction);
	abstract void setToastsEnabled(boolean enabled);
	abstract void onActivityResult(int request, int response, Intent data);
	abstract void onResume();
	abstract void onPause();
}
