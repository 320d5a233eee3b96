// Stand-in for the Google Mobile Ads SDK: AdMobAdapter, the key under which AdMob's own network extras ("npa") go.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
