/*
 * Walks the SDK end to end. It initialises SdkController, loads a placement, answers on the
 * script's behalf through the registered JavaScript interfaces, and shows a web-traffic offer in
 * the ad activity. It then re-initialises several times with queued answers that upgrade to served
 * core scripts or roll back. CoreScriptShadow records the script WebViews and the scripts
 * evaluated on them. Each step waits with CoreScript.runUntil, whose result is checked so a missed
 * step stops the run.
 */
package app.corejs

import android.content.Context
import android.content.Intent
import app.presentation.PresentationControllerImpl
import com.draratix.android.sdk.activity.DraraTixAdActivity
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import placement.js.PlacementBridgeApi
import placement.js.PlacementImpl

/**
 * The ad SDK's example: initialise, load and show a placement, then migrate to core scripts
 * served from a loopback server (good, too slow, broken) and roll back to the bundled one.
 * Run: mvn -q test -Dtest=AdSdkExample
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CoreScriptShadow::class])
class AdSdkExample {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val base = serveCoreScripts()
        CoreScript.reset()

        // initialise (core script loaded, startup tasks, preload controller, placements)
        val sdk = SdkController(app, "distributor-42", "user-7", ConsentStatus.CONSENT_GIVEN)
        // The first initialisation is expected to be Pending, and the preload controller must
        // already be created in the core script.
        val result = initialise(sdk)
        // The first view recorded by the shadow is the core WebView whose scripts are checked
        // below.
        val core = CoreScriptShadow.views.first()
        val prefs = app.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE)
        println("init: ${result::class.simpleName}; saved ids ${prefs.getString("distributor_id", null)}/" +
                "${prefs.getString("user_id", null)}; vast cache version ${prefs.getInt("vast_cache_version", 0)}")
        check(result is SdkController.InitResult.Pending)
        check(core.scripts.any { "new PreloadController" in it })

        // get and load a placement; the script reports an ad in its pool
        val placement = sdk.getPlacement("rewarded") as PlacementImpl
        val events = mutableListOf<String>()
        placement.listener = object : PlacementListener {
            override fun onAdAvailable(placement: Placement) { events += "available" }
            override fun onAdNotAvailable(placement: Placement) { events += "not available" }
            override fun onAdExpired(placement: Placement) { events += "expired" }
        }
        placement.loadAd()
        // Once the script has received loadAd for "rewarded", the test plays the script's part by
        // calling onLoadAdSuccess, which must reach the placement listener.
        check(CoreScript.runUntil { core.scripts.any { it.startsWith("HYPRPlacementController.loadAd('rewarded'") } })
        (core.getJavascriptInterface("HYPRPlacementListener") as PlacementBridgeApi).onLoadAdSuccess("rewarded", true)
        check(CoreScript.runUntil { events.isNotEmpty() })
        println("load: ${events.first()}")

        // show it; the script answers with a web-traffic offer and the ad screen opens
        placement.showAd()
        check(CoreScript.runUntil { core.scripts.any { "presentAd(\"rewarded\")" in it } })
        val presentation = core.getJavascriptInterface("DraraTixPresentationListener") as PresentationControllerImpl
        // The presentation interface gets a web_traffic offer, and the activity intent it starts
        // is captured with nextStartedActivity.
        presentation.showOffer("""{"id":"offer-1","type":"web_traffic","title":"Visit"}""", null, "$base/catalog")
        var intent: Intent? = null
        check(CoreScript.runUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null })
        // The ad activity is built from that captured intent.
        val screen = Robolectric.buildActivity(DraraTixAdActivity::class.java, intent).setup().get()
        // Web traffic asks for a 5 s minimum visit and a 10 s page-load limit on one page, and is
        // expected to start ad progress tracking.
        presentation.startWebTraffic("""{"viewing_id":"view-1","completion_url":"$base/complete",
            "minimum_visit_time_in_seconds":5,"maximum_page_load_wait_time_in_seconds":10,"urls":[{"url":"$base/page"}]}""")
        check(CoreScript.runUntil { core.scripts.any { "startAdProgressTracking" in it } })
        println("show: ${screen.viewController!!::class.simpleName} open for offer-1")

        // migrations to served core scripts and a rollback to the bundled one
        fun upgradeTo(answer: String, timeout: Int): SdkController.InitResult {
            CoreScript.answers.add { if (answer == "rollback") it.rollbackSDK() else it.upgradeSDK("$base/$answer", timeout) }
            return initialise(SdkController(app, "distributor-42", "user-7", ConsentStatus.CONSENT_GIVEN))
        }
        // Upgrading to core.js with a 5 s timeout must succeed, and the stored core read from disk
        // is printed.
        val migrated = upgradeTo("core.js", 5)
        println("migrate: ${migrated::class.simpleName}, stored core: " +
                "${CoreJsLoader(app).let { l -> kotlinx.coroutines.runBlocking { l.readCoreJsFromDisk() } }}")
        check(migrated is SdkController.InitResult.Success)
        // The slow and broken upgrades are only printed, not checked.
        println("migrate (too slow): ${upgradeTo("slow.js", 1)::class.simpleName} after falling back to current core")
        println("migrate (server error): ${upgradeTo("broken.js", 5)::class.simpleName} after falling back")
        // The rollback must succeed; whether a stored core remains afterwards is printed.
        val rolledBack = upgradeTo("rollback", 0)
        println("rollback: ${rolledBack::class.simpleName}, stored core left: " +
                "${kotlinx.coroutines.runBlocking { CoreJsLoader(app).coreJsExists() }}")
        check(rolledBack is SdkController.InitResult.Success)
    }
}
