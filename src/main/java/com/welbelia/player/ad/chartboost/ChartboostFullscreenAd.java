/*
 * Shows Chartboost interstitial and rewarded-video ads at the "Default" location and reports their
 * outcome to the host activity and to GSMetrics. When the shared config is available, the
 * constructor registers an SDK delegate that forwards display, dismiss, click, completion and
 * load-failure callbacks to this instance's private handlers. It then starts the SDK through
 * ChartboostCommon, enables the provider and prefetches both ad kinds. A request shows a cached
 * ad, or calls finishedRequest at once when none is ready; a shown ad calls it when dismissed.
 * Load failures are counted and logged.
 */
package com.welbelia.player.ad.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.GSMetrics;
import com.welbelia.player.R;
import com.welbelia.player.ad.base.GSFullScreenAdProvider;

public class ChartboostFullscreenAd extends GSFullScreenAdProvider {

	/**
	 * This lowercase name is used for metrics and rewards here, while the banner provider reports
	 * as "Chartboost".
	 */
	private static final String PROVIDER = "chartboost";
	private static final String LOG_TAG = "GSAds";
	
	/**
	 * False unless the constructor found the config available; both request methods check it
	 * before showing anything.
	 */
	private boolean mEnabled;
	
	private int MAX_FAILED_LOAD_COUNT = 5;
	private int FAILED_LOAD_DELAY = 1000;
	
	// ----- INIT -----
	
	public ChartboostFullscreenAd()
	{
		super();
		
		mEnabled = false;
		
		ChartboostCommon cb = ChartboostCommon.instance();
		
		if(cb.isAvailable())
		{
			String creatorVersion = GSPlayerActivity.Instance.getResources().getString(R.string.creatorVersion);
			// Lets the anonymous delegate reach this instance's private handlers.
			final ChartboostFullscreenAd ad = this;
			// The delegate is registered on the static Chartboost class before init and before the
			// first cache request, so callbacks from the prefetch below already reach this
			// instance.
			Chartboost.setDelegate(new ChartboostDelegate(){
				
				// Interstitial ads.
				@Override public boolean shouldRequestInterstitial(String location) {
					// The should-callbacks only log and keep the SDK's default answer.
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.shouldRequestInterstitial: "+ location); }
					return super.shouldRequestInterstitial(location); }
				
				@Override public boolean shouldDisplayInterstitial(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.shouldDisplayInterstitial: "+ location); }
					return super.shouldDisplayInterstitial(location); }
				
				@Override public void didDisplayInterstitial(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didDisplayInterstitial: "+ location); }
					ad.didDisplayInterstitial(location); }
				
				@Override public void didCacheInterstitial(String location) {
					// Cache success is only logged; readiness is checked later with
					// hasInterstitial and hasRewardedVideo.
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didCacheInterstitial: "+ location); } }
				
				@Override public void didFailToLoadInterstitial(String location, CBError.CBImpressionError err) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didFailToLoadInterstitial: "+ location); }
					ad.didFailToLoadInterstitial(location, err); }
				
				@Override public void didDismissInterstitial(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didDismissInterstitial: "+ location); }
					ad.didDismissInterstitial(location); }
				
				@Override public void didCloseInterstitial(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didCloseInterstitial: "+ location); }
					ad.didCloseInterstitial(location); }
				
				@Override public void didClickInterstitial(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didClickInterstitial: "+ location); }
					ad.didClickInterstitial(location); }
				
				// Rewarded Videos
				
				@Override public boolean shouldDisplayRewardedVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.shouldDisplayRewardedVideo: "+ location); }
					return super.shouldDisplayRewardedVideo(location); }
				
				@Override public void didDisplayRewardedVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didDisplayRewardedVideo: "+ location); }
					ad.didDisplayRewardedVideo(location); }
				
				@Override public void didCacheRewardedVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didCacheRewardedVideo: "+ location); } }
				
				@Override public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError err) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didFailToLoadRewardedVideo: "+ location); }
					// A rewarded-video load failure goes through the interstitial failure handler,
					// so it is counted and logged the same way, and NO_AD_FOUND re-prefetches
					// whichever kinds are missing.
					ad.didFailToLoadInterstitial(location, err); }
				
				@Override public void didDismissRewardedVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didDismissRewardedVideo: "+ location); }
					ad.didDismissRewardedVideo(location); }
				
				@Override public void didCloseRewardedVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didCloseRewardedVideo: "+ location); }
					ad.didCloseRewardedVideo(location); }
				
				@Override public void didClickRewardedVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didClickRewardedVideo: "+ location); }
					ad.didClickRewardedVideo(location); }
				
				@Override public void didCompleteRewardedVideo(String location, int reward) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.didCompleteRewardedVideo: "+ location); }
					ad.didCompleteRewardedVideo(location, reward); }
				
				// Misc
				@Override public void willDisplayVideo(String location) {
					if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostDelegate.willDisplayVideo: "+ location); }
				}
			});
			
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostFullscreenAd - Init Network"); }
			cb.init();
			mEnabled = true;
			
			prefetchAds();
		}
	}
	
	@Override
	public void setConsentState(int consentState)
	{
		super.setConsentState(consentState);
		
		GSGameWrapperActivity activity = (GSGameWrapperActivity)GSPlayerActivity.Instance;
		
		Log.d(LOG_TAG, "ChartboostFullscreenAd restrict data collection: "+ consentState);
		
		// 0 = restricted, above 0 = opted in, anything else = not specified.
		
		Chartboost.CBPIDataUseConsent cbConsentState = Chartboost.CBPIDataUseConsent.UNKNOWN;
		if(consentState == 0)
		{
			cbConsentState = Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL;
		}
		else if(consentState > 0)
		{
			cbConsentState = Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL;
		}
		Chartboost.setPIDataUseConsent(activity, cbConsentState);
		
		// After the SDK gets the new consent value, prefetchAds requests any ad kind that is not
		// already cached.
		prefetchAds();
	}
	
	@Override
	public boolean isEnabled() { return mEnabled; }
	
	// ----- LIFE CYCLE EVENTS -----
	
	@Override
	public void onStart() { 
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ChartboostFullscreen onStart()");
		}
	}
	
	@Override
	public void onPause() { 
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ChartboostFullscreen onPause()");
		}
	}
	
	@Override
	public void onResume() { 
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ChartboostFullscreen onResume()");
		}
	}
	
	@Override
	public void onStop() { 
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ChartboostFullscreen onStop()");
		}
	}
	
	@Override
	public void onDestroy() { 
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ChartboostFullscreen onDestroy()");
		}
	}
	
	@Override
	public boolean onBackPressed() {
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "ChartboostFullscreen onBackpressed()");
		}
		// Returns the SDK's own answer unchanged, so the caller's back handling depends on it.
		return Chartboost.onBackPressed();
	}
	
	// ----- EVENT HANDLERS -----
	
	//Interstitial ads
	@Override
	public void requestAd()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostFullscreenAd.requestAd"); }
		// Shows an ad only when the provider is enabled and an interstitial is cached; otherwise
		// finishedRequest runs at once, so the activity is not left waiting for a dismissal that
		// will not come.
		if(isEnabled() && Chartboost.hasInterstitial("Default"))
		{
			// finishedRequest follows later from didDismissInterstitial once the ad is dismissed.
			Chartboost.showInterstitial("Default");	
		}
		else
		{
			finishedRequest();
		}
	}
	
	//Rewarded Videos
	@Override
	public void requestRewardAd()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostFullscreenAd.requestRewardAd"); }

		// Hands out an empty reward before any ad is shown.
		giveVideoAdReward("", 0);
		
		// The reward for watching arrives later through didCompleteRewardedVideo, and an unready
		// or disabled provider finishes the request immediately.
		if(isEnabled() && Chartboost.hasRewardedVideo("Default"))
		{
			Chartboost.showRewardedVideo("Default");
		}
		else
		{
			finishedRequest();
		}
	}
	
	public void finishedRequest()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostFullscreenAd.finishedRequest"); }
		
		// Assumes the current activity is a GSGameWrapperActivity; the cast throws otherwise.
		GSGameWrapperActivity activity = (GSGameWrapperActivity)GSPlayerActivity.Instance;
		activity.onAdFinished();
		
	}
	
	private void didDisplayInterstitial(String location)
	{
		// Counts an impression only; the host activity is told nothing until dismissal.
		GSMetrics.trackAdShown(PROVIDER);
	}
	
	private void didDismissInterstitial(String location)
	{
		finishedRequest();
	}
	
	/**
	 * Dismissal, not close, ends the request for both ad kinds, so the close handlers are empty.
	 */
	private void didCloseInterstitial(String location) {}
	
	private void didClickInterstitial(String location) 
	{
		GSMetrics.trackAdClicked(PROVIDER);
	}
	
	//Rewarded Videos
	
	private void didDisplayRewardedVideo(String location)
	{
		GSMetrics.trackAdShown(PROVIDER);
	}
	
	private void didDismissRewardedVideo(String location)
	{
		finishedRequest();
	}
	
	private void didCloseRewardedVideo(String location) {}
	
	private void didClickRewardedVideo(String location)
	{
		GSMetrics.trackAdClicked(PROVIDER);
	}
	
	private void didCompleteRewardedVideo(String location, int reward)
	{
		// Passes the amount the SDK reports for the completed video, tagged with the provider
		// name.
		giveVideoAdReward(PROVIDER, reward);
	}
	
	private void didFailToLoadInterstitial(String location, CBError.CBImpressionError err)
	{
		// Every failure is counted before its code is turned into a log message.
		GSMetrics.trackAdLoadFailed(PROVIDER);
		
		String errMsg;
		// For example, INTERNET_UNAVAILABLE only logs "Internet unavailable", while NO_AD_FOUND
		// also calls prefetchAds; codes without a case are logged by their enum name.
		switch(err)
		{
			case INTERNAL: errMsg = "Internal error"; break;
			case INTERNET_UNAVAILABLE: errMsg = "Internet unavailable"; break;
			case TOO_MANY_CONNECTIONS: errMsg = "Too many connections"; break;
			case WRONG_ORIENTATION: errMsg = "Bad orientation"; break;
			case FIRST_SESSION_INTERSTITIALS_DISABLED: errMsg = "No ads on 1st session"; break;
			case NETWORK_FAILURE: errMsg = "Network failure"; break;
			case NO_AD_FOUND: errMsg = "No ad found"; prefetchAds(); break;
			case SESSION_NOT_STARTED: errMsg = "Session not started"; break;
			case IMPRESSION_ALREADY_VISIBLE: errMsg = "Ad already showing"; break;
			case NO_HOST_ACTIVITY: errMsg = "No host"; break;
			default: errMsg = "Unknow error code:"+ err; break;
		}
		
		// Errors are logged at error level without the isLoggable check used elsewhere.
		Log.e(LOG_TAG, "Chartboost ad error ["+ location +"] : "+ errMsg);
	}
	
	// ----- AD REQUESTS -----
	
	private void prefetchAds()
	{
		// Each kind is checked separately, so a cached interstitial is kept while a missing
		// rewarded video is still requested; the callers are the constructor, consent changes and
		// NO_AD_FOUND failures.
		if(!Chartboost.hasInterstitial("Default"))
		{
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostFullscreenAd - Caching interstitial ads."); }
			Chartboost.cacheInterstitial("Default");
		}

		if(!Chartboost.hasRewardedVideo("Default"))
		{
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "ChartboostFullscreenAd - Caching reward ads."); }
			Chartboost.cacheRewardedVideo("Default");
		}
	}
}
