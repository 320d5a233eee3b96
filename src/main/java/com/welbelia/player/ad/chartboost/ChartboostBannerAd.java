/*
 * Supplies a Chartboost banner view to the banner-ad base class. The first getBanner call on an
 * available network builds one banner sized from the requested format and starts caching it. The
 * listener shows the banner when caching succeeds, and later calls re-show the same instance until
 * cleanupBanner detaches it. The ChartboostCommon singleton decides availability and starts the
 * SDK. Consent changes and resume re-cache an existing banner, and listener events go to
 * GSMetrics.
 */
package com.welbelia.player.ad.chartboost;

import android.util.Log;
import android.view.View;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostBanner;
import com.chartboost.sdk.ChartboostBannerListener;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostClickError;
import com.chartboost.sdk.Events.ChartboostClickEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.GSMetrics;
import com.welbelia.player.ad.base.GSBannerAdProvider;

public class ChartboostBannerAd extends GSBannerAdProvider{

	private static final String PROVIDER = "Chartboost";
	
	BannerSize _bannerSize = null;
	ChartboostBanner _banner;
	/**
	 * Set once in the constructor, and true only when the shared config had both an app id and a
	 * signature; while it is false, getBanner never creates a banner and returns null.
	 */
	private boolean _available = false;
	
	public ChartboostBannerAd()
	{
		super();
		ChartboostCommon cb = ChartboostCommon.instance();
		if(cb.isAvailable())
		{
			cb.init();
			_available = true;
		}
	}
	
	@Override
	public boolean needsCentering(){ return true; }
	
	@Override
	public synchronized View getBanner(int adFormat)
	{
		if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
		{
			Log.d("GSAds_Banner", "Chartboost.getBanner");
		}
		
		if(_available)
		{
			BannerSize bannerSize = BannerSize.STANDARD;
			
			// Only the two 300x250 formats get MEDIUM, while 320x50 and any unknown code fall to
			// STANDARD; for example, a 300x250 bottom request yields MEDIUM.
			switch (adFormat)
	        {
	        	case GSShowBannerFormat300x250Top:
	        	case GSShowBannerFormat300x250Bottom:
					bannerSize = BannerSize.MEDIUM;
					break;
	        	
	        	case GSShowBannerFormat320x50Top: 
	        	case GSShowBannerFormat320x50Bottom:
	        	default:
	        		bannerSize = BannerSize.STANDARD;
	        		break;
	        }
					
			// The chosen size is applied only when the banner is created, so a reused banner keeps
			// its first size even if a later call asks for another format.
			if (_banner == null)
			{
				_bannerSize = bannerSize;
				ChartboostBannerListener listener = new ChartboostBannerListener() {
					@Override
					public void onAdCached(ChartboostCacheEvent event, ChartboostCacheError error) {
						if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
						{
							Log.d("GSAds_Banner", "Chartboost.onAdCached\u200b - Ad loaded.");
						}
						// A cache error is counted as a load failure and nothing is shown; on
						// success, the null check skips showing if cleanupBanner cleared the
						// banner before this callback arrived.
						if(error != null)
						{
							GSMetrics.trackAdLoadFailed(PROVIDER);
						}
						else if(_banner != null)
						{
							_banner.show();
						}
					}

					@Override
					public void onAdShown(ChartboostShowEvent event, ChartboostShowError error) {
						if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
						{
							Log.d("GSAds_Banner", "Chartboost.onAdShown\u200b - Ad Shown.");
						}
						
						// A show that reports an error is counted as a load failure, not as shown.
						if(error != null)
						{
							GSMetrics.trackAdLoadFailed(PROVIDER);
						}
						else
						{
							GSMetrics.trackAdShown(PROVIDER);
						}
					}
					
					@Override
					public void onAdClicked(ChartboostClickEvent event, ChartboostClickError error) {
						if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
						{
							Log.d("GSAds_Banner", "Chartboost.onAdClicked\u200b - Ad Shown.");
						}
						GSMetrics.trackAdClicked(PROVIDER);
					}
				};
							
				GSGameWrapperActivity activity = (GSGameWrapperActivity)GSPlayerActivity.Instance;
				_banner = new ChartboostBanner(activity, "Default", _bannerSize, listener);
				// Caching is asynchronous, so the returned view stays empty until onAdCached shows
				// it.
				_banner.cache();
			}
			else
			{
				_banner.show();
			}
		}
		return _banner;
	}
	
    @Override
    public synchronized void setConsentState(int consentState)
    {
    	super.setConsentState(consentState);
    	if(ChartboostCommon.instance().isAvailable())
    	{
    		GSGameWrapperActivity activity = (GSGameWrapperActivity)GSPlayerActivity.Instance;
    		
    		Log.d("GSAds_Banner", "ChartboostBannerAd restrict data collection: "+ consentState);
    		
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
    		
    		// Re-caching makes the existing banner load again under the new consent, and
    		// onAdCached then shows it; with no banner, the next getBanner builds one under the
    		// new setting.
    		if(_banner != null){
    			_banner.cache();
    		}    		
    	}
    }
	
	@Override
	public synchronized void cleanupBanner()
	{
		if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
		{
			Log.d("GSAds_Banner", "Chartboost.cleanupBanner");
		}
		if(_banner != null)
		{
			// Detaching and then clearing the field makes the next getBanner build and cache a new
			// banner.
			_banner.detachBanner();
			_banner = null;
		}
	}
	
	@Override
	public void onPause() 
	{
		if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
		{
			Log.d("GSAds_Banner", "Chartboost.onPause");
		}
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		if(Log.isLoggable("GSAds_Banner", Log.DEBUG))
		{
			Log.d("GSAds_Banner", "Chartboost.onResume");
		}
		
		if(_banner != null)
		{
			// The banner is reloaded before the base resume logic runs, and it is displayed again
			// through onAdCached.
			_banner.cache();
		}
		
		super.onResume();
	}
}
