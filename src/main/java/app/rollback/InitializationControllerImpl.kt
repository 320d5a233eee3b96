/*
 * Each request goes through ask, which installs a fresh CompletableDeferred, evaluates the script
 * and suspends until a bridge method or the engine's error listener completes it. Only the first
 * completion of a deferred counts, so later answers or errors for the same request are ignored.
 * fallbackUpgrade addresses DraraTixInitializationController, the object that performUpgrade's
 * script creates. performUpgrade also records the delegator that the endpoint and OM bridge calls
 * forward to.
 */
package app.rollback

import android.content.Context
import android.webkit.JavascriptInterface
import app.corejs.JsEngine
import app.corejs.JsErrorListener
import app.corejs.JsWebView
import app.upgrade.PresentationDelegator
import app.upgrade.UpgradeResult
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Asks the core script how to initialise (DraraTixInitializationController) and waits for its answer
 * on the DraraTixInitListener bridge; a script error while waiting is a failure.
 */
internal class InitializationControllerImpl(
    private val jsEngine: JsEngine,
    private val platformData: ParameterCollectorIf,
    clientErrorController: ClientErrorControllerIf,
    context: Context,
    private val scope: CoroutineScope,
    threadAssert: ThreadAssert
) : InitializationController {
    /**
     * Each ask replaces it, and the bridge methods and error listener complete whichever instance
     * is current.
     */
    private var answer = CompletableDeferred<UpgradeResult>()
    /**
     * Null until performUpgrade runs, and onMain skips its block while it is null.
     */
    private var delegator: PresentationDelegator? = null

    /**
     * Requires a JsWebView; with another engine type, construction throws ClassCastException.
     */
    init {
        (jsEngine as JsWebView).addJsInterface(this, "DraraTixInitListener")
        // Any script error fails the pending request; an error before the first ask completes the
        // initial deferred, which ask then throws away.
        jsEngine.addListener(object : JsErrorListener {
            override fun onError(message: String) {
                answer.complete(UpgradeResult.Failure)
            }
        })
    }

    override suspend fun performUpgrade(delegator: PresentationDelegator, parameters: ParameterCollectorIf): UpgradeResult {
        this.delegator = delegator
        // The base URL is quoted as a JS string, while getParameters() is spliced in as is, so its
        // text must already be a valid JS expression.
        return ask("var DraraTixInitializationController = new InitializationController(${JSONObject.quote(DraraTixProperties.baseUrl)}); " +
                "DraraTixInitializationController.initSDK(${parameters.getParameters()});")
    }

    /**
     * Uses this controller's platformData, not the parameters given to performUpgrade.
     */
    override suspend fun fallbackUpgrade(error: String): UpgradeResult =
        ask("DraraTixInitializationController.upgradeFailed(${JSONObject.quote(error)}, ${platformData.getParameters()});")

    private suspend fun ask(js: String): UpgradeResult {
        // A new deferred per call stops an already completed earlier answer from returning at
        // once.
        answer = CompletableDeferred()
        // No evaluation callback is passed, so the result comes only through the bridge methods or
        // the error listener.
        jsEngine.evaluateJs(js, null)
        // Suspends until a bridge method or the error listener completes answer.
        return answer.await()
    }

    @JavascriptInterface
    fun initializationSuccessWithPlacements(placementsJson: String) {
        // The placements text is passed on raw, without parsing.
        answer.complete(UpgradeResult.Placements(placementsJson))
    }

    @JavascriptInterface
    fun initializationFailed(error: String) {
        DraraTixLog.e("Core initialization failed: $error")
        answer.complete(UpgradeResult.Failure)
    }

    @JavascriptInterface
    fun upgradeSDK(url: String, timeout: Int) {
        // The timeout is only widened to Long, with no change of units.
        answer.complete(UpgradeResult.Migrate(url, timeout.toLong()))
    }

    @JavascriptInterface
    fun rollbackSDK() {
        answer.complete(UpgradeResult.Rollback)
    }

    /**
     * Endpoint and OM setup calls are handed to the delegator on the scope instead of being run on
     * the bridge thread.
     */
    @JavascriptInterface
    fun setCompletionEndpoint(url: String) = onMain { setCompletionEndpoint(url) }

    @JavascriptInterface
    fun setDurationUpdateEndpoint(url: String) = onMain { setDurationUpdateEndpoint(url) }

    @JavascriptInterface
    fun setSharingEndpoint(url: String) = onMain { setSharingEndpoint(url) }

    @JavascriptInterface
    fun initializeOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) =
        onMain { initializeOm(omSdkUrl, omPartnerName, omApiVersion) }

    private fun onMain(block: PresentationDelegator.() -> Unit) {
        // delegator is read when the coroutine runs, not when the bridge call arrives, so a call
        // that comes before performUpgrade does nothing.
        scope.launch { delegator?.block() }
    }
}
