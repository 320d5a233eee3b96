/*
 * Banner ad manager contract: consent, show and hide, and activity lifecycle callbacks.
 */
package com.welbelia.common;

public interface GSIBannerAdManager {
	void updateConsentState(int state);
	void showBanner(int adFormat);
	void hideBanner();
	void onStart();
	void onPause();
	void onResume();
	void onStop();
	void onDestroy();
}
