/*
 * Shows IronSource interstitial and rewarded-video ads on request and tells the player when each
 * request is over. The constructor runs the shared SDK setup and, if IronSource is available,
 * registers both listeners and starts loading an interstitial. requestAd and requestRewardAd
 * either show an ad, whose listener ends the request later, or end the request at once when the
 * placement is capped or no ad is ready. Each ending goes through finishedRequest, which calls
 * onAdFinished on the player activity; the interstitial paths also start loading the next ad.
 */
package com.welbelia.player.ad.ironsource;

import android.util.Log;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSMetrics;
import com.welbelia.player.ad.base.GSFullScreenAdProvider;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceFullscreenAd extends GSFullScreenAdProvider {
    private static final String PROVIDER = "IronSource";
    public static final String INTERSTITIAL_AD_PLACEMENT = "WelbeLia Interstitial Ad";
    public static final String VIDEO_REWARD_AD_PLACEMENT = "WelbeLia Video Reward Ad";
    public static final String INTERSTITIAL_AD_PLACEMENT_LOG_MSG = "WelbeLia Interstitial Ad cap has been reached, no add will show.";
    public static final String VIDEO_REWARD_AD_PLACEMENT_LOG_MSG = "WelbeLia Video Reward Ad cap has been reached, no add will show.";
    
    /**
     * False when no app key was found; in that case no listeners are registered and isEnabled
     * reports false.
     */
    private boolean _isEnabled = false;

    public IronSourceFullscreenAd() {
        IronSourceCommon comm = IronSourceCommon.instance();
        comm.init();     
        _isEnabled = comm.isAvailable();
        
        if (_isEnabled) {
        	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
        		Log.d("GSAds_Fullscreen", "IronSource Enabled");
        	}
        	
        	// The interstitial listener is set before the first load so that the load's ready or
        	// failed callback is received.
        	setupInterstitialListener();
        	IronSource.loadInterstitial();
        	setupRewardVideoListener();
        }
    }

    @Override
    public boolean isEnabled() {
    	return _isEnabled;
    }

	@Override
	public void requestAd() {
		// Readiness is read before the cap check, but a capped placement ends the request without
		// showing or loading anything.
		boolean isLoaded = IronSource.isInterstitialReady();

        if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
        	Log.d("GSAds_Fullscreen", "requestAd isLoaded " + isLoaded);
        }
        
        if (IronSource.isInterstitialPlacementCapped(INTERSTITIAL_AD_PLACEMENT)) {
            Log.i("GSAds_Fullscreen", INTERSTITIAL_AD_PLACEMENT_LOG_MSG);
            finishedRequest();
            return;
        }
		
		// Show the ad if it's ready. Otherwise finish the request and load one for the next request.
		if (isLoaded) {
			// The request is not finished here; onInterstitialAdClosed or
			// onInterstitialAdShowFailed ends it.
			IronSource.showInterstitial(INTERSTITIAL_AD_PLACEMENT);
		} else {
			// With no ad ready, the request ends now rather than waiting, and a load starts so a
			// later call can show one.
			finishedRequest();
			IronSource.loadInterstitial();
		}
	}

	@Override
	public void requestRewardAd() {
		// A capped placement ends the request even when a video is available.
		boolean rewardAdAvailable = IronSource.isRewardedVideoAvailable();
		
		if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
			Log.d("GSAds_Fullscreen", "requestRewardAd: rewardAdAvailable = " + rewardAdAvailable);
		}
        
        if (IronSource.isRewardedVideoPlacementCapped(VIDEO_REWARD_AD_PLACEMENT)) {
            Log.i("GSAds_Fullscreen", VIDEO_REWARD_AD_PLACEMENT_LOG_MSG);
            finishedRequest();
            return;
        }

		if (rewardAdAvailable) {
			// Ended later by onRewardedVideoAdClosed, onRewardedVideoAdShowFailed or
			// onRewardedVideoAdClicked.
			IronSource.showRewardedVideo(VIDEO_REWARD_AD_PLACEMENT);
		} else {
			// Unlike requestAd, no load is started here when no video is available.
			finishedRequest();
		}
	}
	
	@Override
	public void setConsentState(int consentState) {
		super.setConsentState(consentState);

		if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
			Log.d("GSAds_Fullscreen", "IronSourceFullscreenAd allow data collection state: " + consentState);
		}

		// Example: 0 or -1 turns consent off and 1 turns it on; the two branches together cover
		// every int value.
		if (consentState <= 0) {
			IronSource.setConsent(false);
		} else if (consentState > 0) {
			IronSource.setConsent(true);
		}
	}

	@Override
	public void onPause() {
		// The shared object collapses this call with the banner provider's, so IronSource sees one
		// pause per transition.
		IronSourceCommon.instance().onPause();
	}

	@Override
	public void onResume() {
		IronSourceCommon.instance().onResume();
	}

	/**
	 * Lifecycle events other than pause and resume make no SDK call.
	 */
	@Override
	public void onDestroy() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public boolean onBackPressed() {
		// The back press is never consumed by this provider.
		return false;
	}
	
    public void finishedRequest() {
    	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
    		Log.d("GSAds_Fullscreen", "IronSourceFullScreenAd.finishedRequest");
    	}
    	
        // Reached for every end of a request, whether the ad was shown, skipped, capped or failed.
        GSPlayerActivity.Instance.onAdFinished();
    }
	
	// Reward Video Listener
	private void setupRewardVideoListener() {
		// Captured so the anonymous listener can call finishedRequest on this provider.
		final IronSourceFullscreenAd ad = this;
		
		// set up Rewarded Video Listener
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onRewardedVideoAdOpened()");
            	}
            	GSMetrics.trackAdShown(PROVIDER);
            }

            @Override
            public void onRewardedVideoAdClosed() {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onRewardedVideoAdClosed()");
            	}
            	ad.finishedRequest();
            }

            // The status of the Rewarded Video is changed.
            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "========== onRewardedVideoAvailabilityChanged(): " + available);
            	}
            }
            
            @Override
            public void onRewardedVideoAdStarted() {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onRewardedVideoStarted()");
            	}
            }

            @Override
            public void onRewardedVideoAdEnded() {
            }

            // This is where we reward the user
            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onRewardedVideoAdRewarded(Placement)");
            	}
            	// The reward name and amount come from the placement passed in and are handed to
            	// giveVideoAdReward.
            	giveVideoAdReward(placement.getRewardName(), placement.getRewardAmount());
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onRewardedVideoAdShowFailed(IronSourceError)");
            	}
            	GSMetrics.trackAdLoadFailed(PROVIDER);
            	ad.finishedRequest();
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onRewardedVideoAdClicked(Placement)");
            	}
            	GSMetrics.trackAdClicked(PROVIDER);
            	// A click ends the request here, in addition to the close callback.
            	ad.finishedRequest();
            }
        });
	}

	private void setupInterstitialListener() {
		final IronSourceFullscreenAd ad = this;
		
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onInterstitialAdReady()");
            	}
            }

            @Override
            //Invoked when the Interstitial Ad failed to load
            public void onInterstitialAdLoadFailed(IronSourceError error) {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onInterstitialAdLoadFailed(IronSourceError)");
            	}
                // A failed load does not end a request, because requestAd already finished any
                // request that found no ad ready.
                GSMetrics.trackAdLoadFailed(PROVIDER);                
            }

            @Override
            //Invoked when the Interstitial Ad Unit has opened.
            public void onInterstitialAdOpened() {
            	if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		Log.d("GSAds_Fullscreen", "onInterstitialAdOpened()");
            	}
            }

             @Override
             //Invoked when the Interstitial is Closed.
             public void onInterstitialAdClosed() {
            	 if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		 Log.d("GSAds_Fullscreen", "onInterstitialAdClosed()");
            	 }
                ad.finishedRequest();

            	// load another interstitial AD
                IronSource.loadInterstitial();
             }

             @Override
             //Invoked when the Interstitial Ad Unit is shown
             public void onInterstitialAdShowSucceeded()  {
            	 if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		 Log.d("GSAds_Fullscreen", "onInterstitialAdShowSucceeded()");
            	 }
            	 GSMetrics.trackAdShown(PROVIDER);
             }

             @Override
             public void onInterstitialAdShowFailed(IronSourceError error) {	
            	 if (Log.isLoggable("GSAds_Fullscreen", Log.DEBUG)) {
            		 Log.d("GSAds_Fullscreen", "onInterstitialAdLoadFailed(IronSourceError)");
            	 }
            	 GSMetrics.trackAdLoadFailed(PROVIDER);                
                 // A failed show ends the waiting request and still starts a new load.
                 ad.finishedRequest();
                 
            	// load another interstitial AD
                 IronSource.loadInterstitial();
             }

             @Override
             //Invoked when Interstitial Ad Unit is clicked.
             public void onInterstitialAdClicked() {
                 GSMetrics.trackAdClicked(PROVIDER);                
             }
        });
	}
}
