/*
 * Loaded ad content, telling whether it is video and whether load failures are reported.
 */
package com.fyber.inneractive.sdk.loader;

public interface AdContent {
    boolean shouldReportLoadFailure();

    boolean isVideoAd();
}
