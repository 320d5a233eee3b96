/*
 * Robolectric tests drive the ironSource ad integration through the game wrapper activity and
 * compare GameState.events against exact lists. They cover interstitial and rewarded flows, the
 * paused state, a network that comes back, consent and banners. launch with true or false sets the
 * online or offline case, and idle lets posted loads and closes run. Events pile up across showAd
 * calls unless a test clears them, so each expected list includes the earlier entries.
 */
package com.welbelia.player.ad.ironsource;

import static com.welbelia.player.ad.AdTestSupport.idle;
import static com.welbelia.player.ad.AdTestSupport.launch;
import static com.welbelia.player.ad.AdTestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.welbelia.common.GameState;
import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.ad.base.GSFullScreenAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IronSourceAdTest {

    @Test
    public void interstitialAndRewardShowCloseAndTellTheGame() throws Exception {
        GSGameWrapperActivity activity = launch("ironsrc", true);
        GSFullScreenAdManager ads = activity.getFullScreenAdManager();
        idle();
        ads.showAd(1, true);
        assertTrue(GameState.events.isEmpty());
        idle();
        assertEquals(Arrays.asList("AdFinished"), GameState.events);

        GameState.events.clear();
        ads.showAd(2, false);
        idle();
        // A rewarded show reports GiveAdReward with reward and 1, then AdFinished, once idle has
        // run the close.
        assertEquals(Arrays.asList("GiveAdReward reward,1", "AdFinished"), GameState.events);
        ads.showAd(1, false); // the next interstitial was loaded after the close
        idle();
        // The list was not cleared, so the second AdFinished is added after the two entries from
        // the rewarded show.
        assertEquals(Arrays.asList("GiveAdReward reward,1", "AdFinished", "AdFinished"), GameState.events);

        GameState.events.clear();
        ads.onPause(); // a video is ready, but none can be shown while paused
        ads.showAd(2, false);
        // While paused, showAd reports AdFinished synchronously with no reward, so no idle is
        // needed before the check.
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
    }

    @Test
    public void noAdLoadedWithoutNetworkFinishesAtOnce() throws Exception {
        // The active network info is saved before the offline launch so that the online state can
        // be restored later in the test.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        GSGameWrapperActivity activity = launch("ironsrc", false);
        idle();
        activity.getFullScreenAdManager().showAd(2, true);
        // With nothing loaded, the rewarded request ends at once with AdFinished and no
        // GiveAdReward.
        assertEquals(Arrays.asList("AdFinished"), GameState.events);

        shadowOf(cm).setActiveNetworkInfo(net); // back online: a request finding no interstitial loads one
        idle();
        activity.getFullScreenAdManager().showAd(1, false);
        idle();
        // No idle follows this request, so its own AdFinished is not yet in the list. The two
        // entries come from the failed rewarded request and the first interstitial request, which
        // found nothing loaded.
        activity.getFullScreenAdManager().showAd(1, false);
        assertEquals(Arrays.asList("AdFinished", "AdFinished"), GameState.events); // shown: it finishes when closed
    }

    @Test
    public void consentIsPassedOn() throws Exception {
        GSGameWrapperActivity activity = launch("ironsrc", true);
        activity.getFullScreenAdManager().updateConsentState(1);
        activity.getFullScreenAdManager().updateConsentState(0);
        // Consent 1 and then 0 must appear in call order as true and then false, on adjacent log
        // lines.
        assertTrue(log("IronSource").contains("Consent true\nConsent false"));
    }

    @Test
    public void bannerShownResizedAndCleanedUp() throws Exception {
        launch("ironsrc", true);
        IronSourceBannerAd provider = new IronSourceBannerAd();
        ViewGroup top = (ViewGroup) provider.getBanner(0);
        idle();
        // After idle, the first banner holds its ad. A different getBanner argument then gives a
        // new view, and the first one is emptied.
        assertEquals(1, top.getChildCount());
        View rect = provider.getBanner(3);
        assertNotSame(top, rect);
        assertEquals(0, top.getChildCount());
        provider.cleanupBanner();
        idle(); // a destroyed banner reports nothing
        // The second view was cleaned up before any idle, so it never receives an ad.
        assertEquals(0, ((ViewGroup) rect).getChildCount());
    }

    @Test
    public void bannerFailingToLoadIsDestroyed() throws Exception {
        launch("ironsrc", false);
        IronSourceBannerAd provider = new IronSourceBannerAd();
        ViewGroup banner = (ViewGroup) provider.getBanner(1);
        idle();
        // Offline, the load fails during idle, so the banner is left without a child.
        assertEquals(0, banner.getChildCount());
        assertNotSame(banner, provider.getBanner(1)); // asked again: a new banner, not the destroyed one
    }
}
