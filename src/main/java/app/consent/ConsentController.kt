/*
 * Bridges consent status between native code and a JavaScript ConsentController running in a
 * web-view-backed engine. Construction exposes this object to scripts, which read the status
 * through getConsentStatus. init() creates the JS-side controller, and onConsentChanged stores and
 * then pushes each new status. JS evaluations are launched in the given scope.
 */
package app.consent

import android.webkit.JavascriptInterface
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.vast.actions.evaluate
import com.draratix.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.coroutines.CoroutineContext

class ConsentController(
    private val jsEngine: JsEngine,
    givenConsent: ConsentStatus,
    scope: CoroutineScope
) :
    ConsentControllerIf, CoroutineScope, ConsentControllerIf.ConsentChangeListener {

    private val scope = scope + CoroutineName("ConsentController")

    private var givenConsent = givenConsent

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The cast throws ClassCastException if the engine is not a JsWebView, so construction fails
     * for any other engine.
     */
    init {
        // The engine is expected to be web view backed so the native interface can be exposed to JS
        (jsEngine as JsWebView).addJsInterface(this, "HYPRNativeConsentController")
    }

    override fun init() {
        launch {
            jsEngine.evaluate("const HYPRConsentController = new ConsentController();")
        }
    }

    /**
     * The field is set before the launch, so getConsentStatus returns the new value even before
     * the JS call runs. The pushed call relies on HYPRConsentController, which only init()
     * defines.
     */
    override fun onConsentChanged(givenConsent: ConsentStatus) {
        this.setGivenConsent(givenConsent)
        launch {
            jsEngine.evaluate("HYPRConsentController.consentStatusChanged(${givenConsent.consent})")
        }
    }

    override fun getGivenConsent(): ConsentStatus {
        return givenConsent
    }

    fun setGivenConsent(givenConsent: ConsentStatus) {
        this.givenConsent = givenConsent
    }

    @JavascriptInterface
    fun getConsentStatus(): Int {
        return getGivenConsent().consent
    }

}
