/*
 * A Robolectric test of PlacementController, run with a recording engine whose executed scripts
 * can be inspected and a parameter collector that supplies a fixed uid. It checks that
 * updatePlacements fills placements in place, keeping the object already handed out for a name.
 * loadAd sends a HYPRPlacementController.loadAd script that carries the collected parameters. The
 * load callbacks reach the placement's listener asynchronously, so the test waits with idleUntil
 * before each check.
 */
package placement.js

import app.corejs.idleUntil
import app.corejs.recordingEngine
import app.corejs.scripts
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlacementControllerTest {
    /**
     * A delegator that does nothing. The test only checks that updatePlacements gives this same
     * object to the placement.
     */
    private val delegator = object : PlacementImpl.PlacementDelegator {
        override fun loadPlacement(placementName: String) {}
        override fun showPlacement(placementName: String) {}
    }

    @Test
    fun placementsUpdateLoadAndReportAvailability() {
        val engine = recordingEngine(RuntimeEnvironment.getApplication())
        val controller = PlacementController(engine, object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject().put("uid", "u1")
        })
        // The placement is fetched before any update, so the test can show that the update keeps
        // this object instead of replacing it.
        val early = controller.getPlacement("rewarded") as PlacementImpl
        controller.updatePlacements("""[{"name":"rewarded","type":"rewarded"},{"name":"inter","type":"interstitial"}]""", delegator)
        assertSame(early, controller.getPlacement("rewarded"))
        assertEquals("rewarded", early.placementType)
        assertSame(delegator, early.delegator)
        // Each entry of the JSON list becomes a placement, giving two here.
        assertEquals(2, controller.placements.size)

        val events = mutableListOf<String>()
        early.listener = object : PlacementListener {
            override fun onAdAvailable(placement: Placement) { events += "available" }
            override fun onAdNotAvailable(placement: Placement) { events += "not available" }
            override fun onAdExpired(placement: Placement) { events += "expired" }
        }
        controller.loadAd("rewarded")
        // getParameters is a suspend function, so the script shows up only after waiting. The last
        // script recorded must carry the collected uid.
        assertTrue(idleUntil { engine.scripts.any { it.startsWith("HYPRPlacementController.loadAd('rewarded', {") } })
        assertTrue(engine.scripts.last().contains("\"uid\":\"u1\""))

        controller.onLoadAdSuccess("rewarded", true)
        // A successful load with true gives one available event and sets available on the
        // placement.
        assertTrue(idleUntil { events == listOf("available") } && early.available)
        controller.onLoadAdSuccess("rewarded", false)
        controller.onLoadAdFailure("rewarded", "timeout")
        controller.onAdExpired("rewarded")
        assertTrue(idleUntil { events.size == 4 })
        // A success with false, a failure and an expiry give, in call order, not available twice
        // and then expired.
        assertEquals(listOf("available", "not available", "not available", "expired"), events)
        controller.onLoadAdSuccess("rewarded", true)
        controller.onAdCleared("rewarded")
        assertTrue(idleUntil { events.size == 5 })
        idleUntil { true }
        // The kind of the fifth event is not checked. After onAdCleared, availability must end
        // false.
        assertFalse(early.available)
    }
}
