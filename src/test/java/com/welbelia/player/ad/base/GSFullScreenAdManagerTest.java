/*
 * Tests how the fullscreen manager picks a provider and applies the timing rules read from
 * adproviders.json. The providers helper writes two entries with shared rules. For example,
 * providers("ironsrc", 100, "admob", 0, false, true, 5) gives ironsrc at 100% and admob at 0%,
 * both with showAtStart false, showBetweenScenes true and secsBetweenViews 5. idle runs posted
 * work and lets two seconds pass, while later only moves the clock. Each launch clears the engine
 * events, so every list starts empty.
 */
package com.welbelia.player.ad.base;

import static com.welbelia.player.ad.AdTestSupport.idle;
import static com.welbelia.player.ad.AdTestSupport.launchWith;
import static org.junit.Assert.assertEquals;

import com.welbelia.common.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GSFullScreenAdManagerTest {

    /** adproviders.json with two providers sharing the same rules. */
    private static String providers(String first, int firstPercent, String second, int secondPercent,
            boolean atStart, boolean betweenScenes, int secs) {
        // The closing brace of each provider object comes from this string, so both entries end
        // the same way.
        String rules = ",\"showAtStart\":" + atStart + ",\"showBetweenScenes\":" + betweenScenes + ",\"secsBetweenViews\":" + secs + "}";
        return "{\"providers\":[{\"provider\":\"" + first + "\",\"percentToUse\":" + firstPercent + rules
                + ",{\"provider\":\"" + second + "\",\"percentToUse\":" + secondPercent + rules + "]}";
    }

    /**
     * Moves the clock only; nothing posted is run, unlike idle.
     */
    private static void later(int secs) { ShadowSystemClock.advanceBy(Duration.ofSeconds(secs)); }

    @Test
    public void providerPickedByPercentageShowsRewardRaisedAndGameTold() throws Exception {
        GSFullScreenAdManager ads = launchWith(providers("chartboost", 0, "ironsrc", 100, true, true, 0), true, true).getFullScreenAdManager();
        idle();
        ads.showAd(2, false);
        // The reward ad is showing, so nothing is reported until it closes.
        assertEquals(Arrays.asList(), GameState.events);
        idle();
        assertEquals(Arrays.asList("GiveAdReward reward,1", "AdFinished"), GameState.events);
    }

    @Test
    public void noProviderPickedMeansNoAdsEvenThoughTheManifestNamesOne() throws Exception {
        // Both percentages are 0, so no provider is chosen and the manifest's provider is not used
        // as a fallback.
        GSFullScreenAdManager ads = launchWith(providers("ironsrc", 0, "admob", 0, true, true, 0), true, true).getFullScreenAdManager();
        idle();
        later(60);
        ads.showAd(1, false);
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
    }

    @Test
    public void withoutTheFileTheManifestProviderAndDelayRule() throws Exception {
        // With no file written, the manager falls back to the manifest's provider and its
        // 30-second start delay.
        GSFullScreenAdManager ads = launchWith(null, true, true).getFullScreenAdManager();
        idle();
        later(15);
        ads.showAd(1, false); // InterstitialAdDelaySecs (30) not yet passed
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
        later(15);
        ads.showAd(1, true); // the manifest setting shows none at start
        // Still only two events: the start request finished at once, and the between-scenes ad
        // below is showing.
        assertEquals(2, GameState.events.size());
        ads.showAd(1, false); // admob's interstitial is shown
        assertEquals(2, GameState.events.size());
        idle();
        assertEquals(Arrays.asList("AdFinished", "AdFinished", "AdFinished"), GameState.events);
    }

    @Test
    public void startBetweenScenesAndIntervalRules() throws Exception {
        GSFullScreenAdManager ads = launchWith(providers("ironsrc", 100, "admob", 0, false, true, 5), true, true).getFullScreenAdManager();
        idle();
        // Five seconds pass, so the five-second interval is not what causes the finishes that
        // follow.
        later(5);
        ads.showAd(1, true); // not at start: finished at once
        ads.showAd(0, false); // type 0: no ad
        assertEquals(Arrays.asList("AdFinished", "AdFinished"), GameState.events);
        ads.showAd(1, false); // between scenes: shown
        ads.showAd(1, false); // one is showing: ignored
        assertEquals(2, GameState.events.size());
        idle();
        // The shown ad has closed, giving the third AdFinished.
        assertEquals(3, GameState.events.size());
        ads.showAd(1, false); // too soon after the last one
        assertEquals(4, GameState.events.size());

        // A second launch replaces the rules: shown at start but not between scenes, with no
        // interval.
        ads = launchWith(providers("ironsrc", 100, "admob", 0, true, false, 0), true, true).getFullScreenAdManager();
        idle();
        ads.showAd(1, false); // not between scenes: finished at once
        assertEquals(Arrays.asList("AdFinished"), GameState.events);
        ads.showAd(1, true);
        // The start request is shown and finishes only after idling, so the second AdFinished
        // comes from it closing.
        idle();
        assertEquals(Arrays.asList("AdFinished", "AdFinished"), GameState.events);
    }
}
