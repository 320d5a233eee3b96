/*
 * Tests PresentationControllerImpl over a recording script engine and a fixed placement lookup, so
 * each test can assert on the exact scripts sent back and on the activities started. It covers
 * three cases: presenting a placement and opening the matching ad screen; showing a preloaded
 * MRAID frame and closing it with a single finish report; and reporting a malformed offer while
 * rewards still reach the placement's listener.
 */
package app.presentation

import android.content.Context
import app.corejs.ApplicationModule
import app.corejs.idleUntil
import app.corejs.recordingEngine
import app.corejs.scripts
import com.draratix.android.sdk.activity.DraraTixAdActivity
import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import placement.js.PlacementImpl

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PresentationControllerImplTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Records evaluated scripts instead of running them, so assertions can match literal call
     * strings.
     */
    private val engine = recordingEngine(app)
    /**
     * The module and the controller share this engine, so scripts from either land in one list.
     */
    private val module = ApplicationModule(app, "d1", "u1", jsEngine = engine)
    private val placement = PlacementImpl("rewarded", "rewarded")
    private val presentation = PresentationControllerImpl(
        module, "u1", module.clientErrorController, app, engine,
        object : SdkDelegator { override fun getPlacement(placementName: String) = placement },
        module.platformData, module.powerSaveModeListener, module.threadAssert, module.scope
    )

    @Test
    fun presentOpensTheScreenForTheOffersType() {
        presentation.refresh()
        // present is expected to send presentAd with the placement name in quotes.
        presentation.present(placement)
        assertTrue(idleUntil { engine.scripts.contains("HYPRPresentationController.presentAd(\"rewarded\");") })

        // The test expects a web_traffic offer to start the ad activity with the web-traffic view
        // controller and then report adStarted with the offer's id.
        presentation.showOffer("""{"id":"offer-1","type":"web_traffic"}""", "token", "http://127.0.0.1/catalog")
        val started = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(idleUntil { started.peekNextStartedActivity() != null })
        // Robolectric records the started intent but does not launch it; building the activity
        // from that intent runs its lifecycle.
        val screen = Robolectric.buildActivity(DraraTixAdActivity::class.java, started.nextStartedActivity).setup().get()
        assertTrue(screen.viewController is DraraTixWebTrafficViewController)
        assertTrue(idleUntil { engine.scripts.contains("HYPRPresentationController.adStarted(\"offer-1\");") })
    }

    @Test
    fun mraidOfferShowsItsPreloadedFrameAndClosesReportingOnce() {
        val offer = """{"id":"m1","type":"mraid","preload_player_url":"http://127.0.0.1/player"}"""
        // Preloading is expected to add an entry for the placement name to the preloaded map.
        module.preloadController.onMraidOfferToPreload(offer, "rewarded", 1L, "")
        assertTrue(idleUntil { module.mraidController.preloadedPlacements.isNotEmpty() })
        // The frame is read only after the entry appears; getCompleted throws if the Deferred has
        // not finished.
        val frame = module.mraidController.preloadedPlacements.getValue("rewarded").catalogFrame.getCompleted()
        presentation.showOffer(offer, null, "")
        val started = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(idleUntil { started.peekNextStartedActivity() != null })
        val screen = Robolectric.buildActivity(DraraTixAdActivity::class.java, started.nextStartedActivity).setup()
        // Checked by identity, so the screen must show the preloaded frame itself as its root's
        // first child.
        assertTrue(idleUntil { screen.get().viewController!!.root.getChildAt(0) === frame })
        assertEquals("http://127.0.0.1/player", shadowOf(frame).lastLoadedUrl)
        // Showing the offer takes its entry out of the map.
        assertTrue(module.mraidController.preloadedPlacements.isEmpty())
        // closeAd is called twice to check that only one adFinished reaches the script.
        presentation.closeAd()
        presentation.closeAd()
        assertTrue(idleUntil { screen.get().isFinishing })
        screen.destroy()
        val finished = { engine.scripts.count { it == "HYPRPresentationController.adFinished(\"m1\");" } }
        // Waits for at least one report, then requires exactly one.
        assertTrue(idleUntil { finished() > 0 })
        assertEquals(1, finished())
    }

    @Test
    fun badOfferIsReportedToTheScriptAndRewardsReachTheListener() {
        // The test expects an offer with no id to produce adDisplayError and to start no activity.
        presentation.showOffer("""{"type":"web_traffic"}""", null, "")
        assertTrue(idleUntil { engine.scripts.any { it.startsWith("HYPRPresentationController.adDisplayError(") } })
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())

        val rewards = mutableListOf<String>()
        placement.listener = object : RewardedPlacementListener {
            override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) { rewards += "$rewardName=$rewardValue" }
            override fun onAdAvailable(placement: Placement) {}
            override fun onAdNotAvailable(placement: Placement) {}
            override fun onAdExpired(placement: Placement) {}
        }
        // The reward is expected to reach the listener of the placement found through the
        // delegate; for example, coins and 5 arrive as coins=5.
        presentation.adRewarded("rewarded", "coins", 5)
        assertTrue(idleUntil { rewards == listOf("coins=5") })
    }
}
