/*
 * Puts one banner ad view, from a provider chosen by a string resource, into the activity's root
 * RelativeLayout, and passes consent and lifecycle calls on to that provider. The constructor maps
 * the resource value to a provider class, builds it by reflection and listens to its isReady
 * property. showBanner either queues the request until the provider reports ready, or posts work
 * to the UI thread that removes any old banner and adds the new one. hideBanner posts only the
 * removal. Without a provider, showBanner and hideBanner return early and lifecycle calls are
 * skipped.
 */
package com.welbelia.player.ad.base;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welbelia.common.GSIBannerAdManager;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;

public class GSBannerAdManager implements GSIBannerAdManager, PropertyChangeListener {

    static final private String LOG_TAG = "GSAds";
    static final private String PROVIDER_CONFIG_KEY = "GSBannerAdProvider";

    private View _bannerView;
    private GSBannerAdProvider _bannerAdProvider;
    /**
     * Last consent state received, -2 until updateConsentState runs; propertyChange sends it to
     * the provider again once the provider becomes ready.
     */
    private int _privacyConsentState = -2;
    /**
     * Only the first request made while the provider is not ready is kept; later calls during the
     * wait are dropped.
     */
    private boolean _showBannerWhenManagerIsReady = false;
    private int _showBannerWhenManagerIsReadyAdFormat = 0;

    /**
     * Any failure is caught and leaves _bannerAdProvider null, including a missing resource or a
     * class that cannot be loaded or built. The value is matched ignoring case; an unknown value
     * creates nothing.
     */
    public GSBannerAdManager() {
        // init banner provider
        try {
            GSPlayerActivity activity = GSPlayerActivity.Instance;
            Resources resources = activity.getResources();
            // getIdentifier returns 0 when the resource is absent, and getString(0) then throws,
            // which the outer catch handles.
            String providerUrn = activity.getString(resources.getIdentifier(PROVIDER_CONFIG_KEY, "string", activity.getPackageName()));

            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "GSBannerAdManager. Finding banner ad provider for: " + providerUrn);
            }

            String bannerClassString = null;
            if ("admob".equalsIgnoreCase(providerUrn)) {
                bannerClassString = "com.welbelia.player.ad.admob.AdmobBannerAd";
            } else if ("ironsrc".equalsIgnoreCase(providerUrn)) {
                bannerClassString = "com.welbelia.player.ad.ironsource.IronSourceBannerAd";
            } else if ("chartboost".equalsIgnoreCase(providerUrn)) {
                bannerClassString = "com.welbelia.player.ad.chartboost.ChartboostBannerAd";
            } else if ("viewer".equalsIgnoreCase(providerUrn)) {
                bannerClassString = "com.welbelia.viewer.GSBannerAdStub";
            }

            Class<?> bannerClass = null;
            if (bannerClassString != null) {
                bannerClass = Class.forName(bannerClassString);
            }
            if (bannerClass != null) {
                android.util.Log.e(LOG_TAG, "GSBannerAdManager. Create banner ad object for: " + providerUrn);
                // Takes the first public constructor and calls it with no arguments, so that
                // constructor must take none; the cast throws if the class does not extend
                // GSBannerAdProvider.
                Constructor<?> theConstructor = bannerClass.getConstructors()[0];
                _bannerAdProvider = (GSBannerAdProvider) theConstructor.newInstance();
                _bannerAdProvider.addIsReadyListener(this);
            } else if (bannerClassString != null) {
                android.util.Log.e(LOG_TAG, "GSBannerAdManager. Class Not Found For: " + bannerClassString);
            }
        } catch (Exception err) {
            android.util.Log.e(LOG_TAG, "GSBannerAdManager. Unable to create banner ad class " + err.getMessage());
        }
    }

    /**
     * Acts only on an isReady event from this manager's provider that reports ready. It then stops
     * listening, so later readiness changes are not seen, pushes the stored consent state, and
     * replays the one queued showBanner call.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == _bannerAdProvider && evt.getPropertyName() == "isReady" && _bannerAdProvider.getIsReady()) {
            _bannerAdProvider.removeIsReadyListener(this);
            _bannerAdProvider.setConsentState(_privacyConsentState);

            if (_showBannerWhenManagerIsReady) {
                android.util.Log.e(LOG_TAG, "GSBannerAdManager. Re-Trying to show banner");
                _showBannerWhenManagerIsReady = false;
                showBanner(_showBannerWhenManagerIsReadyAdFormat);
            }
        }
    }

    /**
     * Keeps the state for propertyChange to send later, and passes it on at once when a provider
     * exists.
     */
    @Override
    public void updateConsentState(int state) {
        _privacyConsentState = state;

        if (_bannerAdProvider != null) {
            _bannerAdProvider.setConsentState(_privacyConsentState);
        }
    }

    /**
     * Valid formats are 0 to 15, the GSShowBannerFormat codes of GSBannerAdProvider; anything
     * else, or a missing provider, is logged and ignored. The checks run on the caller's thread,
     * while all view changes are posted to the UI thread.
     */
    @Override
    public void showBanner(final int adFormat) {

        if (_bannerAdProvider == null || adFormat < 0 || adFormat > 15) {
            android.util.Log.e(LOG_TAG, "GSBannerAdManager. Can not show banner format " + adFormat);
            return;
        }

        // Not ready: record the format for propertyChange. For example, showBanner(1) and then
        // showBanner(3) before ready shows format 1 once the provider is ready.
        if (!_bannerAdProvider.getIsReady()) {
            if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "GSBannerAdManager. Unable to show banner will wait for manager to be ready");
            }
            if (!_showBannerWhenManagerIsReady) {
                _showBannerWhenManagerIsReady = true;
                _showBannerWhenManagerIsReadyAdFormat = adFormat;
            }
            return;
        }

        GSPlayerActivity.Instance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Removing the current banner first keeps at most one banner view from this
                    // manager in the layout; a null view from the provider then leaves no banner.
                    cleanupBannerAd();

                    if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        android.util.Log.d(LOG_TAG, "GSBannerAdManager. Getting Banner from Provider.");
                    }
                    View adView = _bannerAdProvider.getBanner(adFormat);

                    // Verify adView is valid
                    if (adView != null) {
                        GSPlayerActivity activity = GSPlayerActivity.Instance;

                        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            android.util.Log.d(LOG_TAG, "GSBannerAdManager. Adjusting banner layout.");
                        }
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // Format 13 decodes to GSBannerBottom and is pinned to the bottom; Top,
                        // Left and Right positions all fall through to top alignment.
                        if (_bannerAdProvider.convertToPositionIndexForBannerFormat(adFormat) == GSBannerAdProvider.GSBannerPosition.GSBannerBottom) {
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        } else {
                            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        }

                        // Add banner to root view group
                        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            android.util.Log.d(LOG_TAG, "GSBannerAdManager. Adding to activity root view group.");
                        }
                        // Needs a RelativeLayout with id rootViewGroup in the activity's layout;
                        // without it the banner is dropped and _bannerView stays null.
                        RelativeLayout rootLayout = activity.findViewById(R.id.rootViewGroup);
                        if (rootLayout != null) {
                            // Center the banner manually if the provider requests it
                            if (_bannerAdProvider.needsCentering()) {
                                // Gravity is set on the whole root layout, and cleanupBannerAd
                                // does not reset it.
                                rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                            }
                            rootLayout.addView(adView, params);
                            adView.bringToFront();
                            // Stored reference to later delete
                            _bannerView = adView;
                        } else {
                            android.util.Log.e(LOG_TAG, "GSBannerAdManager. rootLayout is null");
                        }
                    }
                } catch (Exception err) {
                    String errCause = "";
                    if (err.getCause() != null) {
                        errCause = err.getCause().getMessage();
                    } else {
                        errCause = err.getMessage();
                    }
                    android.util.Log.e(LOG_TAG, "GSBannerAdManager. Error displaying banner cause: " + errCause);
                }
            }
        });
    }

    /**
     * View changes must happen on the UI thread, so the removal is posted there.
     */
    @Override
    public void hideBanner() {
        if (_bannerAdProvider == null) {
            return;
        }

        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.hideBanner");
        }
        GSPlayerActivity.Instance.runOnUiThread(new Runnable() {
            public void run() {
                cleanupBannerAd();
            }
        });
    }

    /**
     * Callers post this to the UI thread. It detaches the stored view from its parent, then lets
     * the provider release its own state; the provider cleanup runs even when no view was added.
     */
    private void cleanupBannerAd() {
        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.cleanupBannerAd");
        }
        // Remove banner if exists
        if (_bannerView != null) {
            ViewGroup parent = (ViewGroup) _bannerView.getParent();
            parent.removeView(_bannerView);
            _bannerView = null;
        }

        // Call provider cleanup in case it does any special handling
        if (_bannerAdProvider != null) { _bannerAdProvider.cleanupBanner(); }
    }

    /**
     * Each lifecycle callback goes to the provider unchanged when one exists; the base provider's
     * versions do nothing.
     */
    @Override
    public void onStart() {
        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.onStart");
        }
        if (_bannerAdProvider != null) { _bannerAdProvider.onStart(); }
    }

    @Override
    public void onPause() {
        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.onPause");
        }
        if (_bannerAdProvider != null) { _bannerAdProvider.onPause(); }
    }

    @Override
    public void onResume() {
        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.onResume");
        }
        if (_bannerAdProvider != null) { _bannerAdProvider.onResume(); }
    }

    @Override
    public void onStop() {
        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.onStop");
        }
        if (_bannerAdProvider != null) { _bannerAdProvider.onStop(); }
    }

    @Override
    public void onDestroy() {
        if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            android.util.Log.d(LOG_TAG, "GSBannerAdManager.onDestroy");
        }
        if (_bannerAdProvider != null) { _bannerAdProvider.onDestroy(); }
    }

}
