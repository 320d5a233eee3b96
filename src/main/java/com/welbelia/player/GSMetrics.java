/*
 * Implements the metrics interface as no-ops: every static hook and both IGSMetrics overrides have
 * empty bodies, so lifecycle, purchase, ad and scene calls record nothing and return at once.
 */
package com.welbelia.player;

import android.content.Context;

import com.welbelia.common.IGSMetrics;

public class GSMetrics implements IGSMetrics {
	public static void onCreate(Context context){
	}
	public static void onStart(Context context){
	}
	public static void onResume(Context context){
	}
	public static void onPause(Context context){
	}
	public static void onStop(Context context){
	}
	public static void onDestroy(Context context){
	}
	/**
	 * Returns true only for a non-null key that is neither empty nor the literal "default"; for
	 * example, "default" gives false.
	 */
	private static boolean isKeyValid(String key){
		return key != null && !key.equals("") && !key.equals("default");
	}
	
	public static void trackAppInfo(String AppInfo) {

	}

	public static void trackLaunchService(String service, String appID, String launchType){

	}

	/**
	 * Static counterpart of trackPurchase for callers without an instance; like it, this does
	 * nothing.
	 */
	public static void s_trackPurchase(String orderId, String productId, String categoryId, String pageId ){

	}

	@Override
	public void trackPurchase(String orderId, String productId, String categoryId, String pageId ){

	}


	/**
	 * Static counterpart of trackRestore; it also has an empty body.
	 */
	public static void s_trackRestore(String orderId, String productId, String categoryId, String pageId){

	}
	
	@Override
	public void trackRestore(String orderId, String productId, String categoryId, String pageId ){

	}


	public static void trackUpdateAchievement(String service, String achievementId){

	}
	public static void trackPostScore(String service, String leaderboardId){

	}
	public static void trackAdShown(String description){

	}
	public static void trackAdLoadFailed(String description){

	}
	public static void trackAdClicked(String description){

	}
	public static void trackTweetSheet(String description){

	}
    public static void trackSceneChange(String oldSceneName, String newSceneName){

    }

    public static void trackAppResume(){

    }
}
