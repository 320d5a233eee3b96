/*
 * Supplies one IronSource banner view to the player's banner system, sized from the requested
 * display format. getBanner maps the format to an ISBannerSize. It reuses the current layout when
 * the size matches; otherwise it destroys the layout, then creates and loads a new one with a
 * listener attached. The layout and its size are state shared by getBanner, cleanupBanner and the
 * load-failure callback, which read or clear it. SDK setup and pause/resume go through the shared
 * IronSourceCommon object.
 */
package com.welbelia.player.ad.ironsource;

import android.util.Log;
import android.view.View;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSMetrics;
import com.welbelia.player.ad.base.GSBannerAdProvider;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerAd extends GSBannerAdProvider {
	private static final String PROVIDER = "IronSource";

	/**
	 * The live banner layout, or null when none exists; getBanner creates it, and cleanupBanner or
	 * a failed load clears it.
	 */
	IronSourceBannerLayout _banner; 
	/**
	 * Size the current layout was created with, compared against each new request to decide
	 * whether the layout can be reused.
	 */
	ISBannerSize _bannerSize;
	
    public IronSourceBannerAd() {
    	IronSourceCommon comm = IronSourceCommon.instance();
    	comm.init();    	
    	// The provider is ready only if the shared setup found a non-empty app key and initialised
    	// IronSource.
    	this.setIsReady(comm.isAvailable());
    }

    @Override
    public View getBanner(int type) {
    	if (Log.isLoggable("GSAds_Banner", Log.DEBUG)) {
    		Log.d("GSAds_Banner", "IronSource.getBanner");
    	}
    	
    	// Any format outside the four listed cases keeps SMART.
    	ISBannerSize bannerSize = ISBannerSize.SMART;

		// Formats 0 and 1 are banners, 2 and 3 are medium rectangles
		switch (type) {
		case GSShowBannerFormat320x50Top:
		case GSShowBannerFormat320x50Bottom:
			bannerSize = ISBannerSize.BANNER;
			break;
		case GSShowBannerFormat300x250Top:
		case GSShowBannerFormat300x250Bottom:
			bannerSize = ISBannerSize.RECTANGLE;
			break;
		}    	
		
		// Example: a layout built as BANNER for a 320x50 format, followed by a request for a
		// 300x250 format, maps to RECTANGLE, so the old layout is destroyed and a new one is built
		// below.
		if (_banner != null && _bannerSize != bannerSize) {
			cleanupBanner();
		}
    	
    	if (_banner == null) {
    		_bannerSize = bannerSize;
    		
	    	_banner = IronSource.createBanner(GSPlayerActivity.Instance, _bannerSize);
	    	IronSource.loadBanner(_banner);
	    	
	    	setupBannerListener(_banner);
    	} 
    	else {
    		// Same size: the existing layout is reused without reloading and only made visible
    		// again.
    		_banner.setVisibility(View.VISIBLE);
    	}
    	
    	return _banner;
    }
    
    @Override
    public void cleanupBanner() {
    	if (_banner != null) {
        	if (Log.isLoggable("GSAds_Banner", Log.DEBUG)) {
        		Log.d("GSAds_Banner", "IronSource.cleanupBanner");
        	}
    		
            IronSource.destroyBanner(_banner);
            // Nulling the field makes the next getBanner build and load a fresh layout.
            _banner = null;
    	}
    }
    
    @Override
    public void onPause() {
    	if (Log.isLoggable("GSAds_Banner", Log.DEBUG)) {
    		Log.d("GSAds_Banner", "IronSource.onPause");
    	}
    	
    	super.onPause();
        IronSourceCommon.instance().onPause();
    }
    
    @Override
    public void onResume() {
    	if (Log.isLoggable("GSAds_Banner", Log.DEBUG)) {
    		Log.d("GSAds_Banner", "IronSource.onResume");
    	}
    	
    	super.onResume();
        IronSourceCommon.instance().onResume();
    }    
	
	private void setupBannerListener(final IronSourceBannerLayout banner) {

        // init BannerListener
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
            	if (Log.isLoggable("GSAds_Banner", Log.DEBUG)) {
            		Log.d("GSAds_Banner", "IronSource.onBannerAdLoaded - Ad loaded.");
            	}
            	banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
            	if (Log.isLoggable("GSAds_Banner", Log.DEBUG)) {
            		Log.d("GSAds_Banner", "IronSource.onBannerAdLoadFailed - Ad Not Loaded.");
            	}
            	GSMetrics.trackAdLoadFailed(PROVIDER);

            	// Destroying runs on the UI thread, and the field is cleared only if it still
            	// holds this layout, so a newer banner created after a size change is kept.
            	GSPlayerActivity.Instance.runOnUiThread(new Runnable() {
                    public void run() {
                        IronSource.destroyBanner(banner);
                        if (_banner == banner) _banner = null;
                    }
                });
            }

            @Override
            public void onBannerAdClicked() {
            	GSMetrics.trackAdClicked(PROVIDER);
            }

            @Override
            public void onBannerAdScreenPresented() {
            	GSMetrics.trackAdShown(PROVIDER);
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
			public void onBannerAdLeftApplication() {
            }
        });
	}
}
