/*
 * Mediation adapter contract: lifecycle and back-press calls, consent changes, and updating a
 * Google Mobile Ads request builder.
 */
package com.welbelia.player.ad.admob;

import com.google.android.gms.ads.AdRequest;

public interface MediationAdapter {
    void onStart();
    void onPause();
    void onResume();
    void onStop();
    void onDestroy();
    boolean onBackPressed();
    void updateConsent(boolean hasConsent);
    void updateRequest(AdRequest.Builder adRequestBuilder);
}
