/*
 * Robolectric tests drive the Chartboost ad integration through the game wrapper activity and
 * check what reaches the game in GameState.events and what the Chartboost log records. Each test
 * starts the activity with launch, using true for the online cases and false for the case named as
 * having no network. Calls to idle let posted work run, so asserts made before and after an idle
 * separate what happens at once from what happens later.
 */
package com.welbelia.player.ad.chartboost;

import static com.welbelia.player.ad.AdTestSupport.idle;
import static com.welbelia.player.ad.AdTestSupport.launch;
import static com.welbelia.player.ad.AdTestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.ChartboostBanner;
import com.chartboost.sdk.ChartboostBannerListener;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.welbelia.common.GameState;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.ad.base.GSFullScreenAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartboostAdTest {

    @Test
    public void interstitialAndRewardShowCloseAndTellTheGame() throws Exception {
        GSGameWrapperActivity activity = launch("chartboost", true);
        GSFullScreenAdManager ads = activity.getFullScreenAdManager();
        idle();
        // Type 1 is the interstitial case: nothing reaches the game until the close runs during
        // idle, so the event list is still empty here.
        ads.showAd(1, true);
        assertTrue(GameState.events.isEmpty());
        idle();
        assertEquals(Arrays.asList("AdFinished"), GameState.events);

        GameState.events.clear();
        ads.showAd(2, false);
        idle();
        // The reward case reports two GiveAdReward events before AdFinished, one with an empty
        // name and 0 and one with chartboost and 1. The list is compared exactly, so their order
        // matters.
        assertEquals(Arrays.asList("GiveAdReward ,0", "GiveAdReward chartboost,1", "AdFinished"), GameState.events);
    }

    @Test
    public void backPressClosesTheShownAdWithoutReward() throws Exception {
        GSGameWrapperActivity activity = launch("chartboost", true);
        idle();
        activity.getFullScreenAdManager().showAd(2, true);
        // With an ad shown, the back press closes the ad rather than the activity, so isFinishing
        // stays false. Only the zero reward is reported, and it is there without any idle.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("GiveAdReward ,0", "AdFinished"), GameState.events);
    }

    @Test
    public void noAdCachedWithoutNetworkFinishesAtOnce() throws Exception {
        GSGameWrapperActivity activity = launch("chartboost", false);
        idle();
        // With no network, the cache attempt made during idle fails, and the failure reason is
        // checked in the log.
        assertTrue(log("Chartboost").contains("INTERNET_UNAVAILABLE"));
        activity.getFullScreenAdManager().showAd(1, true);
        // With no cached ad, showAd reports AdFinished at once, without waiting for an idle.
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
    }

    @Test
    public void consentIsPassedOn() throws Exception {
        GSGameWrapperActivity activity = launch("chartboost", true);
        // Consent 0 and then 1 must be logged in call order as NO_BEHAVIORAL and then
        // YES_BEHAVIORAL, on adjacent lines.
        activity.getFullScreenAdManager().updateConsentState(0);
        activity.getFullScreenAdManager().updateConsentState(1);
        assertTrue(log("Chartboost").contains("PI data use consent NO_BEHAVIORAL\nPI data use consent YES_BEHAVIORAL"));
    }

    @Test
    public void bannerShownAndCleanedUp() throws Exception {
        launch("chartboost", true);
        ChartboostBannerAd provider = new ChartboostBannerAd();
        ViewGroup banner = (ViewGroup) provider.getBanner(2);
        // The banner view comes back empty and gets its child only when the cache answer runs
        // during idle. cleanupBanner then removes that child.
        assertEquals(0, banner.getChildCount());
        idle();
        assertEquals(1, banner.getChildCount());
        provider.cleanupBanner();
        assertEquals(0, banner.getChildCount());

        // This second banner is cleaned up before its cache answer has run, so after idle it must
        // still be empty.
        View next = provider.getBanner(0);
        provider.cleanupBanner();
        idle(); // the cache answer of a cleaned-up banner is dropped
        assertEquals(0, ((ViewGroup) next).getChildCount());
        // Reflection reads the banner's private listener so that onAdCached can be called by hand.
        // Nothing is asserted after the call, so the test only requires that this late answer
        // throws nothing.
        Field listener = ChartboostBanner.class.getDeclaredField("listener");
        listener.setAccessible(true); // a cache answer that arrives after cleanupBanner anyway
        ((ChartboostBannerListener) listener.get(next)).onAdCached(new ChartboostCacheEvent("Default"), null);
    }
}
