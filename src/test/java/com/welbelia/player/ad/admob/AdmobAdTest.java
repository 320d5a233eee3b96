/*
 * Tests the AdMob fullscreen and banner paths with the engine's event list as the observed output.
 * The launch helper writes a file that makes admob the only fullscreen provider, with no interval.
 * Passing started=false stops after onCreate, so the ads are still loading when they are asked
 * for. The checks cover: an interstitial with no unit, an interstitial waiting for its load,
 * reward payout order, a reward that is not loaded, a failed load without a network, consent
 * reaching the request logs and Chartboost mediation, and a banner's placement, visibility and
 * removal.
 */
package com.welbelia.player.ad.admob;

import static com.welbelia.player.ad.AdTestSupport.idle;
import static com.welbelia.player.ad.AdTestSupport.launch;
import static com.welbelia.player.ad.AdTestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welbelia.common.GameState;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.R;
import com.welbelia.player.ad.AdTestSupport.SettingBuild;
import com.welbelia.player.ad.base.GSFullScreenAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdTest {

    @Test
    public void interstitialAskedWithOnlyARewardUnitFinishesAtOnce() {
        SettingBuild.name = "GSAdmobInterstitialAdUnit"; // only a reward video ad unit is set
        SettingBuild.value = "";
        GSGameWrapperActivity activity = Robolectric.buildActivity(SettingBuild.class).setup().get();
        // Sixty seconds pass first, so any start delay is over and the immediate finish comes only
        // from the empty unit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        GameState.events.clear();
        activity.getFullScreenAdManager().showAd(1, false);
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
    }

    @Test
    public void interstitialWaitsForLoadThenShowsAndClosesAndRewardPays() throws Exception {
        GSGameWrapperActivity activity = launch("admob", true, false);
        GSFullScreenAdManager ads = activity.getFullScreenAdManager();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ads.showAd(1, true); // not loaded yet: shown once it loads
        // Nothing is reported yet, because the interstitial is still loading.
        assertTrue(GameState.events.isEmpty());
        idle();
        // After idling, the load completes, the waiting ad shows and closes, and exactly one
        // AdFinished is sent.
        assertEquals(Arrays.asList("AdFinished"), GameState.events);

        GameState.events.clear();
        ads.showAd(2, false);
        idle();
        // The reward event comes before AdFinished, in this order.
        assertEquals(Arrays.asList("GiveAdReward reward,1", "AdFinished"), GameState.events);
    }

    @Test
    public void rewardNotLoadedFinishesAtOnce() throws Exception {
        GSGameWrapperActivity activity = launch("admob", true, false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Unlike the interstitial, a reward that has not loaded is not waited for.
        activity.getFullScreenAdManager().showAd(2, true);
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
    }

    @Test
    public void failedInterstitialLoadDisablesAndTellsTheGame() throws Exception {
        // No active network, so the interstitial load fails.
        GSGameWrapperActivity activity = launch("admob", false, false);
        idle();
        // The failed load alone sends AdFinished, without any showAd call.
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
        activity.getFullScreenAdManager().showAd(1, false);
        // The interstitial stays disabled after the failure, so asking for it finishes at once.
        assertEquals(Arrays.asList("AdFinished", "AdFinished"), GameState.events);
    }

    @Test
    public void consentAndChartboostMediationReachTheRequests() throws Exception {
        GSGameWrapperActivity activity = launch("admob", true);
        GSFullScreenAdManager ads = activity.getFullScreenAdManager();
        idle();
        // The first request logs its unit, test devices, child-directed flags and rating, plus the
        // Chartboost framework name and version.
        String first = log("Ads");
        assertTrue(first.contains("unit=player-admob-interstitial result=-1 testDevices=[player-test-device] childDirected=1 underAgeOfConsent=1 maxRating=G"));
        assertTrue(first.contains("framework=CBFrameworkWelbeLia") && first.contains("framework_version=1.0"));
        for (int consent = 0; consent <= 1; consent++) {
            // The log length is noted so that only lines added in this round are searched.
            int seen = log("Ads").length();
            ads.updateConsentState(consent);
            ads.showAd(1, true);
            idle(); // closing asks for the next interstitial under the new consent
            String next = log("Ads").substring(seen);
            assertTrue(next.contains("unit=player-admob-interstitial result=-1"));
            // npa=1 is present only in the round where consent is 0.
            assertEquals(consent == 0, next.contains("npa=1"));
        }
        // Chartboost logs each consent change in the order it was made: refused first, then given.
        assertTrue(log("Chartboost").contains("PI data use consent NO_BEHAVIORAL\nPI data use consent YES_BEHAVIORAL"));
    }

    @Test
    public void bannerShownAtBottomAndHidden() throws Exception {
        GSGameWrapperActivity activity = launch("admob", true);
        RelativeLayout root = activity.findViewById(R.id.rootViewGroup);
        int before = root.getChildCount();
        activity.getBannerAdManager().updateConsentState(1); // before any provider has read the stored consent
        activity.getBannerAdManager().showBanner(1);
        // The banner is the view added after the root's existing children.
        View banner = root.getChildAt(before);
        // The view is added hidden and becomes visible only once its ad has loaded.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        String request = log("Ads").substring(log("Ads").indexOf("unit=player-admob-banner"));
        // Only the first line of the banner request is checked; it has no npa because consent 1
        // was set before the request.
        assertFalse(request.substring(0, request.indexOf('\n')).contains("npa"));
        activity.getBannerAdManager().hideBanner();
        assertEquals(before, root.getChildCount());
        // Hiding removes the banner from the root and also empties its own children.
        assertFalse(((ViewGroup) banner).getChildCount() > 0);
    }
}
