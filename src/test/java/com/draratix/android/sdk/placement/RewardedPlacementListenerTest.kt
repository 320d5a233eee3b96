/*
 * Checks that a reward reported through the presentation controller reaches a rewarded placement's
 * listener as placement name, reward name and value. Delivery is awaited with idleUntil instead of
 * being checked right after the call.
 */
package com.draratix.android.sdk.placement

import app.corejs.ApplicationModule
import app.corejs.idleUntil
import app.presentation.PresentationControllerImpl
import app.presentation.SdkDelegator
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import placement.js.PlacementImpl

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RewardedPlacementListenerTest {
    @Test
    fun scriptRewardReachesRewardedListener() {
        val app = RuntimeEnvironment.getApplication()
        val module = ApplicationModule(app, "d1", "u1")
        // The placement's name is what the listener reports, so it appears first in the expected
        // string.
        val placement = PlacementImpl("rewarded", "rewarded")
        val rewards = mutableListOf<String>()
        placement.listener = object : RewardedPlacementListener {
            override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {
                rewards += "${(placement as PlacementImpl).name} $rewardName $rewardValue"
            }
            override fun onAdAvailable(placement: Placement) {}
            override fun onAdNotAvailable(placement: Placement) {}
            override fun onAdExpired(placement: Placement) {}
        }
        // The delegator returns this placement for any name, so looking up rewarded always finds
        // it.
        val presentation = PresentationControllerImpl(
            module, "u1", module.clientErrorController, app, module.jsEngine,
            object : SdkDelegator { override fun getPlacement(placementName: String) = placement },
            module.platformData, module.powerSaveModeListener, module.threadAssert, MainScope()
        )
        presentation.adRewarded("rewarded", "coins", 5) // as the script calls it
        // idleUntil runs queued work until a reward is recorded. The equality check then also
        // rules out duplicate deliveries.
        assertTrue(idleUntil { rewards.isNotEmpty() })
        assertEquals(listOf("rewarded coins 5"), rewards)
    }
}
