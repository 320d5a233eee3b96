/*
 * Drives SDK start-up through answers that change the core script. An upgrade downloads, stores
 * and loads a served script and carries the placements over to the new controller. Upgrades whose
 * download is too slow or fails keep the current core. A rollback succeeds only when a stored core
 * exists, and it deletes that core. JUnit creates a new instance for each test, so the server and
 * the shared state are reset per test through the field initialisers.
 */
package app.rollback

import android.content.Context
import app.corejs.CoreJsLoader
import app.corejs.CoreScript
import app.corejs.CoreScriptShadow
import app.corejs.SdkController
import app.corejs.initialise
import app.corejs.serveCoreScripts
import com.draratix.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import placement.js.PlacementImpl

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CoreScriptShadow::class])
class RollbackControllerTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val base = serveCoreScripts().also { CoreScript.reset() }
    private fun sdk() = SdkController(app, "d1", "u1", ConsentStatus.CONSENT_GIVEN)
    /**
     * Counts upgradeFailed calls over all views, meaning how many upgrades were reported to the
     * script as failed.
     */
    private fun asks() = CoreScriptShadow.views.sumOf { v -> v.scripts.count { "upgradeFailed(" in it } }

    @Test
    fun migrationLoadsServedCoreStoresItAndKeepsPlacements() {
        val old = sdk()
        val held = old.getPlacement("rewarded")
        CoreScript.answers.add { it.upgradeSDK("$base/core.js", 5) }
        // A completed upgrade is expected to give Success with the new controller, not Pending.
        val migrated = (initialise(old) as SdkController.InitResult.Success).draraTixController
        assertTrue(CoreScriptShadow.views.last().lastLoadDataWithBaseURL.data.contains("core script v2"))
        assertEquals("/* core script v2 */ function InitializationController() {}", runBlocking { CoreJsLoader(app).readCoreJsFromDisk() })
        // The placement object held before the migration is the same instance afterwards.
        assertSame(held, migrated.getPlacement("rewarded"))
        assertEquals(1, migrated.placementController.placements.size)
        assertEquals("rewarded", (held as PlacementImpl).placementType)
    }

    @Test
    fun slowOrBrokenCoreFallsBackToCurrentCore() {
        // slow.js answers after 3 s. The test expects the upgrade to be reported as failed and
        // start-up to stay Pending on the current core. The upgradeFailed ask then gets the
        // default success answer.
        CoreScript.answers.add { it.upgradeSDK("$base/slow.js", 1) }
        assertTrue(initialise(sdk()) is SdkController.InitResult.Pending)
        CoreScript.answers.add { it.upgradeSDK("$base/broken.js", 5) }
        assertTrue(initialise(sdk()) is SdkController.InitResult.Pending)
        assertEquals(2, asks())
        // Neither failed download leaves a stored core behind.
        assertFalse(runBlocking { CoreJsLoader(app).coreJsExists() })
    }

    @Test
    fun rollbackNeedsAStoredCore() {
        CoreScript.answers.add { it.rollbackSDK() }
        // Without a stored core, rollback is expected to fail start-up.
        assertTrue(initialise(sdk()) is SdkController.InitResult.Failure)
        runBlocking { CoreJsLoader(app).writeCoreJs("/* stored */") }
        CoreScript.answers.add { it.rollbackSDK() }
        assertTrue(initialise(sdk()) is SdkController.InitResult.Success)
        // A successful rollback deletes the stored file. The core that is then loaded is not the
        // stored text but one that defines InitializationController.
        assertFalse(runBlocking { CoreJsLoader(app).coreJsExists() })
        assertTrue(CoreScriptShadow.views.last().lastLoadDataWithBaseURL.data.contains("function InitializationController"))
    }
}
