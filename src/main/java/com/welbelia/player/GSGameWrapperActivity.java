/*
 * Hosts the game. onCreate sets itself as the shared Instance, creates the asset helper, purchase
 * provider, ad managers and game services, and starts the renderer only once assets are usable.
 * Each lifecycle callback forwards to these parts; an ad finish goes to the full-screen manager
 * and then to the game, back presses go first to the full-screen manager, and activity results go
 * to purchases and game services.
 */
package com.welbelia.player;

import android.content.Intent;
import android.os.Bundle;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.GameServices;
import com.welbelia.common.IGSIAPProvider;
import com.welbelia.player.ad.base.GSBannerAdManager;
import com.welbelia.player.ad.base.GSFullScreenAdManager;

public class GSGameWrapperActivity extends GSPlayerActivity {
	private IGSIAPProvider _iapProvider;
	private GSBannerAdManager _bannerAdManager;
	private GSFullScreenAdManager _fullScreenAdManager;
	private GSExpansionAssetHelper _assetHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		setContentView(R.layout.main);
		GSMetrics.onCreate(this);
		_assetHelper = new GSExpansionAssetHelper(this, getAssets(), true);
		// Any IAPProvider value besides the one tested, including one in another case, selects
		// GoogleBillingInAppPurchase.
		_iapProvider = "amazon".equals(getString(R.string.IAPProvider)) ? new AmazonInAppPurchase() : new GoogleBillingInAppPurchase();
		_bannerAdManager = new GSBannerAdManager();
		_fullScreenAdManager = new GSFullScreenAdManager();
		GameServices.addProvider("signin", getString(R.string.GameServiceProvider));
		GameServices.initialize();
		// Without an expansion file path the game starts now; otherwise it starts only if its
		// assets are available, and the renderer stays null until initGame runs.
		if (_assetHelper.getExpansionFilePath() == null || _assetHelper.isAssetsAvailable()) {
			initGame();
		}
	}

	public void initGame() {
		// The null check makes repeated calls create only one renderer.
		if (_renderer == null) {
			_renderer = new GameRenderer(_assetHelper);
		}
	}

	public IGSIAPProvider getIAPProvider() { return _iapProvider; }
	public GSBannerAdManager getBannerAdManager() { return _bannerAdManager; }
	public GSFullScreenAdManager getFullScreenAdManager() { return _fullScreenAdManager; }
	public GSExpansionAssetHelper getAssetHelper() { return _assetHelper; }

	@Override
	public void onAdFinished() {
		_fullScreenAdManager.onAdFinished();
		// The renderer may be missing when assets were unavailable at creation.
		if (_renderer != null) {
			_renderer.threadSafeRaiseEvent("AdFinished", null, 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GSMetrics.onStart(this);
		_assetHelper.onStart();
		_bannerAdManager.onStart();
		_fullScreenAdManager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GSMetrics.onResume(this);
		_iapProvider.onResume();
		_bannerAdManager.onResume();
		_fullScreenAdManager.onResume();
		GameServices.onResume();
	}

	@Override
	protected void onPause() {
		GSMetrics.onPause(this);
		_iapProvider.onPause();
		_bannerAdManager.onPause();
		_fullScreenAdManager.onPause();
		GameServices.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		GSMetrics.onStop(this);
		_assetHelper.onStop();
		_iapProvider.onStop();
		_bannerAdManager.onStop();
		_fullScreenAdManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		GSMetrics.onDestroy(this);
		_iapProvider.onDestroy();
		_bannerAdManager.onDestroy();
		_fullScreenAdManager.onDestroy();
		GSPurchaseTable.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A true result means the full-screen manager consumed the press, so the activity does not
		// handle it.
		if (!_fullScreenAdManager.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_iapProvider.onActivityResult(requestCode, resultCode, data);
		GameServices.onActivityResult(requestCode, resultCode, data);
	}
}
