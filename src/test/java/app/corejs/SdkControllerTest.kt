/*
 * Drives SdkController start-up against the fake WebView and the loopback server. It checks the
 * normal path and three ways start-up fails: no core script asset, a console error while the
 * script loads, and a failed or erroring answer to the init ask. Before every test, setUp binds
 * the base URL to a fresh server and clears the shared views and queued answers.
 */
package app.corejs

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import android.webkit.ConsoleMessage
import com.draratix.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import placement.js.PlacementImpl

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CoreScriptShadow::class])
class SdkControllerTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private fun sdk(module: ControllerApi = ApplicationModule(app, "d1", "u1", consentStatus = ConsentStatus.CONSENT_GIVEN)) =
        SdkController(app, "d1", "u1", ConsentStatus.CONSENT_GIVEN, module)

    @Before
    fun setUp() {
        serveCoreScripts()
        CoreScript.reset()
    }

    @Test
    fun initialiseLoadsCoreRunsStartupTasksAndTakesPlacements() {
        val sdk = sdk()
        // With no queued answer, the default reports success with placements, and initialise
        // returns Pending; the side effects are checked after that.
        assertTrue(initialise(sdk) is SdkController.InitResult.Pending)
        // single() also asserts that exactly one core WebView was created.
        val core = CoreScriptShadow.views.single()
        assertTrue(core.lastLoadDataWithBaseURL.data.contains("function InitializationController"))
        val prefs = app.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
        assertEquals("d1", prefs.getString("distributor_id", null))
        assertEquals(3, prefs.getInt("vast_cache_version", 0))
        // Start-up tasks appear as scripts evaluated in the core view, such as building the
        // preload and consent controllers.
        assertTrue(core.scripts.any { it.startsWith("const HYPRPreloadController = new PreloadController(") })
        assertTrue(core.scripts.any { "new ConsentController()" in it })
        // The placement is built from the answer's JSON, so its type is rewarded.
        assertEquals("rewarded", (sdk.getPlacement("rewarded") as PlacementImpl).placementType)
    }

    @Test
    fun missingCoreScriptFails() {
        // The wrapper's assets are the system's, which lack the bundled core script. Its
        // application context is the wrapper itself, so the loader cannot get to the real assets
        // that way.
        val noAssets = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = Resources.getSystem().assets
            override fun getApplicationContext() = this
        }
        val module = ApplicationModule(app, "d1", "u1", consentStatus = ConsentStatus.CONSENT_GIVEN, storageHelper = CoreJsLoader(noAssets))
        assertTrue(initialise(sdk(module)) is SdkController.InitResult.Failure)
        // The failure comes before any WebView is created.
        assertTrue(CoreScriptShadow.views.isEmpty())
    }

    @Test
    fun scriptErrorWhileLoadingFails() {
        val sdk = sdk()
        val init = sdk.async { sdk.initializeCore() }
        // Waits until the core view exists, because the console error is injected into its chrome
        // client.
        assertTrue(idleUntil { CoreScriptShadow.views.isNotEmpty() })
        // The test expects an ERROR-level console message during loading to fail start-up.
        CoreScriptShadow.views[0].webChromeClient.onConsoleMessage(
            ConsoleMessage("Uncaught SyntaxError: Unexpected token", "file://", 3, ConsoleMessage.MessageLevel.ERROR)
        )
        assertTrue(CoreScript.runUntil { init.isCompleted })
        assertTrue(init.getCompleted() is SdkController.InitResult.Failure)
    }

    @Test
    fun failedOrBrokenUpgradeAnswerFails() {
        // Answers are used in queue order, so the first initialise takes this failure report.
        CoreScript.answers.add { it.initializationFailed("no config") }
        assertTrue(initialise(sdk()) is SdkController.InitResult.Failure)
        // The second answer raises a console error on the newest view while its ask is pending,
        // and start-up must still end in Failure.
        CoreScript.answers.add { CoreScriptShadow.views.last().webChromeClient.onConsoleMessage(
            ConsoleMessage("Uncaught TypeError: x is undefined", "file://", 9, ConsoleMessage.MessageLevel.ERROR)) }
        assertTrue(initialise(sdk()) is SdkController.InitResult.Failure)
    }
}
