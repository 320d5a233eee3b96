/*
 * Sets up the wrapper activity, prints each part it created, and then plays the engine's role.
 * Acting as the engine, it requests purchase data, buys an item, shows and hides a banner, moves
 * the clock forward, shows a fullscreen ad, and submits a score. Each step idles the main looper
 * so that posted replies run before the next step. At the end it prints every purchase table row
 * and the engine events. Nothing is asserted, so the test fails only if a call throws.
 */
package com.welbelia.player;

import android.view.ViewGroup;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the player (mvn test -Dtest=PlayerStart) and prints what it started. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
	@Test
	public void start() {
		GSGameWrapperActivity activity = Robolectric.buildActivity(GSGameWrapperActivity.class).setup().get();
		// Startup work posted to the main looper runs here, before the parts are read.
		ShadowLooper.idleMainLooper();
		ViewGroup root = activity.findViewById(R.id.rootViewGroup);
		System.out.println("Activity:            " + GSPlayerActivity.Instance.getClass().getName());
		System.out.println("Root layout:         " + root.getClass().getSimpleName() + " #rootViewGroup");
		// The renderer is printed through string concatenation, so a missing one shows as null
		// instead of throwing.
		System.out.println("Engine stand-in:     " + activity.getRenderer() + " (lua state " + GSPlayerActivity.getLuaState() + ")");
		System.out.println("IAP provider:        " + activity.getIAPProvider().getClass().getSimpleName() + ", initialized " + activity.getIAPProvider().getIsInitialized());
		System.out.println("Banner ad manager:   " + activity.getBannerAdManager().getClass().getSimpleName());
		System.out.println("Fullscreen manager:  " + activity.getFullScreenAdManager().getClass().getSimpleName());
		System.out.println("Game services:       " + SignInGameServiceProvider.Instance.getClass().getSimpleName() + ", ready " + com.welbelia.common.GameServices.getIsServiceReady());
		System.out.println("Expansion helper:    " + activity.getAssetHelper().getClass().getSimpleName() + ", expansion file " + activity.getAssetHelper().getExpansionFilePath());
		// acting as the engine
		activity.getIAPProvider().requestPurchaseData(new String[] { "coins_100", "remove_ads", "vip_month" });
		ShadowLooper.idleMainLooper();
		activity.getIAPProvider().buyItem("remove_ads");
		ShadowLooper.idleMainLooper();
		activity.getBannerAdManager().showBanner(1);
		ShadowLooper.idleMainLooper();
		// The count is taken while the banner is showing, so it includes the banner's view along
		// with any other children of the root.
		System.out.println("Banner views in root: " + (root.getChildCount()));
		activity.getBannerAdManager().hideBanner();
		ShadowLooper.idleMainLooper();
		// The clock moves by 60 seconds so that a delay before the first fullscreen ad has passed.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(60));
		// Type 2 is the reward ad, which the ad tests show pays a reward before finishing.
		activity.getFullScreenAdManager().showAd(2, false);
		ShadowLooper.idleMainLooper();
		com.welbelia.common.GameServices.submitLeaderboardScore("high_scores", 120);
		System.out.println("Scores at provider:  " + SignInGameServiceProvider.Instance.scores);
		// Each row prints the item id, title (column 2), price (column 3) and purchase state.
		for (int row = 0; row < GSPurchaseTable.NumberOfRows(); row++) {
			System.out.println("Purchase table row " + row + ": " + GSPurchaseTable.ItemId(row) + " | " + GameState.CellValue(GameState.GetTableNamed("PurchaseTable"), row, 2)
					+ " | " + GameState.CellValue(GameState.GetTableNamed("PurchaseTable"), row, 3) + " | " + GSPurchaseTable.GetItemState(row));
		}
		System.out.println("Engine events:       " + GameState.events);
	}
}
