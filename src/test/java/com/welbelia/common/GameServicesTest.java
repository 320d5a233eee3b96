/*
 * Tests that static GameServices calls do nothing harmful while no provider is ready, and that
 * they reach the sign-in provider once the activity exists. The test empties the static provider
 * map and registers a provider class that cannot be created, then checks that readiness reads
 * false and overlay calls do not throw. After the activity is set up, it checks that the score,
 * achievement progress, pop-up location and toast flag are recorded on the provider, and that a
 * reset empties the achievements.
 */
package com.welbelia.common;

import static org.junit.Assert.*;

import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.SignInGameServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	@Test
	public void callsReachTheRegisteredProvider() throws Exception {
		// The map is a private static field, so it is read by reflection with a null instance.
		Field providers = GameServices.class.getDeclaredField("_providers");
		providers.setAccessible(true);
		((Map<?, ?>) providers.get(null)).clear(); // as at a fresh start
		GameServices.addProvider("signin", "com.welbelia.player.NoSuchProvider"); // its creation fails
		assertFalse(GameServices.getIsServiceReady());
		assertFalse(GameServices.getIsServiceReady("signin"));
		GameServices.showLeaderboardsOverlay();
		GameServices.showAchievementsOverlay("signin");

		// Only after this setup is the sign-in provider expected to be ready; the earlier calls
		// had to cope with no provider.
		Robolectric.buildActivity(GSGameWrapperActivity.class).setup();
		// Read after setup, so it is the provider whose recorded calls are checked below.
		SignInGameServiceProvider provider = SignInGameServiceProvider.Instance;
		assertTrue(GameServices.getIsServiceReady("signin"));
		GameServices.submitLeaderboardScore("high_scores", 120);
		GameServices.updateAchievementProgress("first_win", 50f);
		GameServices.setPopUpLocation("bottom");
		GameServices.setToastsEnabled(false);
		GameServices.showLeaderboardsOverlay();
		GameServices.showAchievementsOverlay("signin");
		// The int 120 is compared as a Long, so the provider has to store scores as Long values
		// for this equality to hold.
		assertEquals(Long.valueOf(120), provider.scores.get("high_scores"));
		assertEquals(50f, provider.achievements.get("first_win"), 0f);
		assertEquals("bottom", provider.popUpLocation);
		assertFalse(provider.toastsEnabled);
		GameServices.resetAchievements();
		assertTrue(provider.achievements.isEmpty());
	}
}
