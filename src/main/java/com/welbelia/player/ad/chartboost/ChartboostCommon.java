/*
 * Holds the Chartboost app id and signature, read from string resources, in one lazily built
 * instance shared by the banner and fullscreen providers. isAvailable is true only when both
 * values are non-empty, and init starts the SDK at most once, doing nothing when the network is
 * unavailable.
 */
package com.welbelia.player.ad.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.R;

public class ChartboostCommon 
{

	protected static final String LOG_TAG = "GSAds_Chartboost";
	
	public static ChartboostCommon INSTANCE = null;
	
	private String _appId;
	private String _appSig;
	private boolean _isAvailable = false;
	private boolean _isInitialized = false;
	
	public ChartboostCommon()
	{
		GSGameWrapperActivity activity = (GSGameWrapperActivity)GSPlayerActivity.Instance;
		
		_appId = activity.getResources().getString(R.string.GSChartboostAppId);
		_appSig = activity.getResources().getString(R.string.GSChartboostAppSig);
		
		// A null or empty id or signature leaves the network unavailable, so init does nothing and
		// both providers stay disabled.
		if(_appId != null && !_appId.isEmpty() && _appSig != null && !_appSig.isEmpty())
		{
			if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			{
				Log.d(LOG_TAG, "Chartboost appId ["+ _appId +"]");
			}
			_isAvailable = true;
		}
	}
	
	public static ChartboostCommon instance()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new ChartboostCommon();
		}
		return INSTANCE;
	}
	
	public boolean isAvailable(){ return _isAvailable; }
	
	public synchronized void init()
	{
		// The synchronized check and set of _isInitialized lets both providers call init while the
		// SDK starts only once.
		if(_isAvailable && !_isInitialized)
		{
			GSGameWrapperActivity activity = (GSGameWrapperActivity)GSPlayerActivity.Instance;
			String creatorVersion = GSPlayerActivity.Instance.getResources().getString(R.string.creatorVersion);
			
			Chartboost.startWithAppId(activity.getApplicationContext(), _appId, _appSig);
			
			Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkWelbeLia, creatorVersion);
			
			_isInitialized = true;
		}
	}
}
