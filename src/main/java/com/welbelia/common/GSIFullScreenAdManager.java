/*
 * Full-screen ad manager contract: lifecycle callbacks, back handling, consent, showing an ad and
 * hearing it finished.
 */
package com.welbelia.common;

public interface GSIFullScreenAdManager {
	void onStart();
	void onPause();
	void onResume();
	void onStop();
	void onDestroy();
	boolean onBackPressed();
	void onAdFinished();
	void updateConsentState(int state);
	void showAd(int showAdType, boolean startOfGame);
}
