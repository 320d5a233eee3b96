/*
 * Holds the IronSource setup shared by the banner and fullscreen providers, so the SDK is started
 * once and lifecycle calls reach it once. init reads the app key from resources and, if the key is
 * non-empty, starts and validates the SDK and marks it available. onPause and onResume forward to
 * IronSource only after init has run and only on a real change of state.
 */
package com.welbelia.player.ad.ironsource;

import android.util.Log;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.R;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

public class IronSourceCommon {
	public static IronSourceCommon INSTANCE = null;
	protected static final String LOG_TAG = "GSAds_IronSource";

	private boolean _isAvailable = false;
	private boolean _isInitialized = false;
	private boolean _appPaused = false;
	
	public static IronSourceCommon instance() {
		if (IronSourceCommon.INSTANCE == null) {
			IronSourceCommon.INSTANCE = new IronSourceCommon();
		}
		return IronSourceCommon.INSTANCE;
	}
	
	public boolean isAvailable() {
		return _isAvailable;
	}
	
	synchronized public void init() {
		if (!_isInitialized) {
			GSGameWrapperActivity instance = (GSGameWrapperActivity) GSPlayerActivity.Instance;
			
            String appKey = instance.getResources().getString(R.string.GSIronSourceAppKey);

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "IronSrc App Key: " + appKey);
			}

			if (appKey != null && !(appKey.isEmpty())) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "IronSrc Init");
				}

	            IronSource.init(instance, appKey);

	            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "IronSrc Validate");
				}

	            IntegrationHelper.validateIntegration(instance);
	            
	            _isAvailable = true;
			}
			
			// Set even when the key is empty, so a later init never retries and isAvailable stays
			// false.
			_isInitialized = true;
		}
	}
	
	synchronized public void onPause() {
		// Both providers forward pause and resume here; the flag turns their repeated calls into
		// one SDK call per transition.
		if (!_appPaused && _isInitialized) {
			_appPaused = true;
			IronSource.onPause(GSPlayerActivity.Instance);
		}
	}
	
	synchronized public void onResume() {
		if (_appPaused && _isInitialized) {
			IronSource.onResume(GSPlayerActivity.Instance);
			_appPaused = false;
		}
	}
}
