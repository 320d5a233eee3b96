/*
 * Plugs Chartboost into AdMob mediation for AdmobFullscreenAd, which creates it by class name.
 * Before each AdMob request it attaches a Chartboost extras bundle naming the framework and the
 * creatorVersion resource string. It also copies the caller's consent flag into Chartboost's
 * behavioral data setting. Back presses go to Chartboost, and of the other lifecycle calls only
 * onStart does anything: it re-reads the version.
 */
package com.welbelia.player.ad.admob;

import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.R;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.android.gms.ads.AdRequest;

public class GSChartboostAdapter implements MediationAdapter {
    static final String LOG_TAG = "GSChartboostAdapter";

    /**
     * Read when the adapter is constructed, so GSPlayerActivity.Instance must already be set
     * before reflection creates this object.
     */
    private String creatorVersion = GSPlayerActivity.Instance.getResources().getString(R.string.creatorVersion);

    @Override
    public void onStart() {
        creatorVersion = GSPlayerActivity.Instance.getResources().getString(R.string.creatorVersion);
    }

    @Override
    public void onPause() { }

    @Override
    public void onResume() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() { }

    @Override
    public boolean onBackPressed() {
        return Chartboost.onBackPressed();
    }

    @Override
    public void updateConsent(boolean hasConsent) {
        if (hasConsent) {
            Chartboost.setPIDataUseConsent(GSPlayerActivity.Instance, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
        }
        else {
            Chartboost.setPIDataUseConsent(GSPlayerActivity.Instance, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        }
    }

    @Override
    public void updateRequest(AdRequest.Builder adRequestBuilder) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "Update Framework for Chartboost request.");

        Bundle bundle = new ChartboostAdapter.ChartboostExtrasBundleBuilder().setFramework(Chartboost.CBFramework.CBFrameworkWelbeLia, creatorVersion).build();
        adRequestBuilder.addNetworkExtrasBundle(ChartboostAdapter.class, bundle);
    }
}
