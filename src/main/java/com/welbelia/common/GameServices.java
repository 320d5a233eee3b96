/*
 * Static registry of named GameServiceProvider objects, which are created by reflection in
 * addProvider and kept sorted by name. Broadcast calls (scores, achievement progress, reset,
 * pop-up and toast settings, lifecycle events and activity results) go to each provider in name
 * order. Readiness checks and overlay calls without a name go only to the provider whose name
 * sorts first; their named overloads target one provider and do nothing for an unknown name. A
 * provider added after initialize() has run is not initialized by it.
 */
package com.welbelia.common;

import android.content.Intent;
import android.util.Log;

import java.util.TreeMap;

public class GameServices {
	/**
	 * A TreeMap, so firstKey() is the alphabetically first name; with "alpha" and "beta"
	 * registered, the unnamed calls use "alpha".
	 */
	private static TreeMap<String, GameServiceProvider> _providers = new TreeMap<String, GameServiceProvider>();
	
	/**
	 * The first public constructor is invoked with no arguments. A missing class, a constructor
	 * that needs arguments, or a class that is not a GameServiceProvider is only logged, and no
	 * provider is added. Adding an existing name replaces the earlier provider.
	 */
	public static void addProvider(String name, String implClassName) {
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = Class.forName(implClassName);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			GameServiceProvider providerImpl = (GameServiceProvider)clazz.getConstructors()[0].newInstance();
			_providers.put(name, providerImpl);
		} catch (Exception err) {
			Log.e("GSGameServices", "Unable to create game service provider for '" + name + "'' with <" + implClassName + "> - " + err.getLocalizedMessage());
		}
	}
	
	public static void initialize() {
		for (GameServiceProvider provider : _providers.values()) {
			provider.initialize();
		}
	}
	
	public static void onPause() {
		for (GameServiceProvider provider : _providers.values()) {
			provider.onPause();
		}
	}
	
	public static void onResume() {
		for (GameServiceProvider provider : _providers.values()) {
			provider.onResume();
		}
	}
	
	public static boolean getIsServiceReady() {
		// With no providers, the service is not ready; otherwise only the first provider's
		// readiness counts.
		if (_providers.isEmpty()) return false;
		String firstServiceName = _providers.firstKey();
		return _providers.get(firstServiceName).getIsServiceReady();
	}
	
	public static boolean getIsServiceReady(String srvName) {
		// An unknown name gives false instead of a lookup on a missing entry.
		return _providers.containsKey(srvName) && _providers.get(srvName).getIsServiceReady();
	}
	
	public static void submitLeaderboardScore(final String leaderboardID, long score) {
		for (GameServiceProvider provider : _providers.values()) {
			provider.submitLeaderboardScore(leaderboardID, score);
		}
	}
	
	public static void showLeaderboardsOverlay() {
		// With no providers this does nothing; otherwise only the first-sorted provider shows its
		// overlay.
		if (_providers.isEmpty()) return;
		String firstServiceName = _providers.firstKey();
		_providers.get(firstServiceName).showLeaderboardsOverlay();
	}
	
	public static void showLeaderboardsOverlay(String srvName) {
		if (_providers.containsKey(srvName)) _providers.get(srvName).showLeaderboardsOverlay();
	}
	
	public static void updateAchievementProgress(final String achievementID, float percentComplete) {
		for (GameServiceProvider provider : _providers.values()) {
			provider.updateAchievementProgress(achievementID, percentComplete);
		}
	}
	
	public static void showAchievementsOverlay() {
		if (_providers.isEmpty()) return;
		String firstServiceName = _providers.firstKey();
		_providers.get(firstServiceName).showAchievementsOverlay();
	}
	
	public static void showAchievementsOverlay(String svcName) {
		if (_providers.containsKey(svcName)) _providers.get(svcName).showAchievementsOverlay();
	}
	
	public static void resetAchievements() {
		for (GameServiceProvider provider : _providers.values()) {
			provider.resetAchievements();
		}
	}
	
	public static void setPopUpLocation(String direction) {
		for (GameServiceProvider provider : _providers.values()) {
			provider.setPopUpLocation(direction);
		}
	}
	
	public static void setToastsEnabled(boolean enabled) {
		for (GameServiceProvider provider : _providers.values()) {
			provider.setToastsEnabled(enabled);
		}
	}

	public static void onActivityResult(int request, int response, Intent data) {
		// Each provider receives every result, whatever the request code, and must ignore the ones
		// it did not start.
		for (GameServiceProvider provider : _providers.values()) {
			provider.onActivityResult(request, response, data);
		}
	}
}
