/*
 * Checks that setting up the wrapper activity builds every part the player needs and forwards
 * events. After setup and idling, it checks the root view, the shared activity instance, a
 * non-zero Lua state, an initialized Google billing provider, both ad managers, an asset helper
 * without an expansion file, and game services that are ready. It then checks that an ad finishing
 * reaches the engine as an event, and that back press finishes the activity.
 */
package com.welbelia.player;

import static org.junit.Assert.*;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GameServices;
import com.welbelia.common.GameState;
import com.welbelia.common.IGSMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GSGameWrapperActivityTest {
	@Test
	public void startCreatesPartsAndForwardsLifecycle() {
		ActivityController<GSGameWrapperActivity> controller = Robolectric.buildActivity(GSGameWrapperActivity.class).setup();
		GSGameWrapperActivity activity = controller.get();
		// Work posted during startup runs here, before any part is inspected.
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.rootViewGroup));
		assertSame(activity, GSPlayerActivity.Instance);
		assertNotEquals(0, GSPlayerActivity.getLuaState());
		assertTrue(activity.getIAPProvider() instanceof GoogleBillingInAppPurchase);
		assertTrue(activity.getIAPProvider().getIsInitialized());
		assertNotNull(activity.getBannerAdManager());
		assertNotNull(activity.getFullScreenAdManager());
		assertFalse(activity.getAssetHelper().isAssetsAvailable());
		assertTrue(GameServices.getIsServiceReady());

		// Cleared so that the first event must come from onAdFinished.
		GameState.events.clear();
		activity.onAdFinished();
		assertEquals("AdFinished", GameState.events.get(0));

		IGSMetrics metrics = new GSMetrics();
		// Nothing is asserted about this call; the test passes only if it does not throw.
		metrics.trackPurchase("order", "coins_100", "store", "main");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Takes the activity through the rest of its lifecycle, so teardown also runs without
		// error.
		controller.pause().stop().destroy();
	}
}
