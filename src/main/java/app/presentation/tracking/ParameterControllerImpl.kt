/*
 * Registers itself on the JavaScript engine's web view as a bridge object, so page scripts can
 * request parameter JSON. Every request method except the power-save query launches a coroutine in
 * the injected scope. It gathers data from the injected collectors and evaluates a string of the
 * form callback(quotedArg, ..., json) back into the engine. Results therefore reach JavaScript
 * asynchronously through the named callback, not as return values.
 */
package app.presentation.tracking

import app.ad.parameters.AdCacheCollector
import app.ad.parameters.AdCacheParameterCollector
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.powersave.PowerSaveModeListenerApi
import app.vast.actions.evaluate
import app.vast.actions.merge
import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import com.draratix.android.sdk.model.ParameterCollectorIf
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * Responsible for supplying the JavaScript layer with required parameter data
 *
 * @suppress
 */
@SuppressLint("AddJavascriptInterface")
class ParameterControllerImpl(
    private val jsEngine: JsEngine,

    private val baseParameters: ParameterCollectorIf,

    private val vastParameters: ParameterCollectorIf,

    private val preloadedMraidParameters: ParameterCollectorIf,

    private val preloadedVastCache: AdCacheParameterCollector,

    private val powerSaveModeListener: PowerSaveModeListenerApi,
    scope: CoroutineScope,
) : ParameterController, CoroutineScope {
    /**
     * Adding a CoroutineName labels the coroutines launched here, and coroutineContext delegates
     * to this scope so that launch runs under the injected scope's job and dispatcher.
     */
    private val scope = scope + CoroutineName("ParameterControllerImpl")
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Registration happens at construction, so the bridge is reachable before any method runs. An
     * engine that is not a JsWebView makes this cast throw ClassCastException.
     */
    init {
        (jsEngine as JsWebView).addJsInterface(this, "HYPRRequestParamListener")
    }

    // Without a placement the VAST parameters are used, otherwise the preloaded cache for that placement.
    suspend fun loadParameters(placementName: String?): JSONObject {
        // Both null and an empty string select the VAST parameters.
        return if (placementName.isNullOrEmpty()) {
            vastParameters.getParameters()
        } else {
            (preloadedVastCache as AdCacheCollector).collect(placementName)
        }
    }

    suspend fun getPreloadedMraidParameters(): JSONObject {
        return preloadedMraidParameters.getParameters()
    }

    /**
     * Called from javascript to get cache parameters.
     *
     * @param context: String
     * @param storeName: String
     * @param callback: String
     */
    @JavascriptInterface
    override fun getCacheParams(context: String, storeName: String?, callback: String) {
        launch {
            val cacheParams = JSONObject()
            // The VAST or cache parameters are merged first and the preloaded MRAID parameters
            // second, into one fresh object.
            merge(cacheParams, loadParameters(storeName))
            merge(cacheParams, getPreloadedMraidParameters())

            println(loadParameters(storeName).toString())
            println(getPreloadedMraidParameters().toString())

            // JSONObject.quote turns context into an escaped JavaScript string literal, while
            // callback is inserted verbatim and must be callable. For example, callback cb and
            // context x produce cb("x", {...}).
            var jsToEvaluate: String =
                "$callback(${JSONObject.quote(context)}, $cacheParams)"
            jsEngine.evaluate(jsToEvaluate)
        }
    }

    @JavascriptInterface
    override fun getCatalogFrameParams(placementName: String, callback: String) {
        launch {
            // The placement name is quoted, and the base parameters are appended as a raw JSON
            // object literal.
            val jsToEvaluate =
                StringBuilder().append(callback).append("(").append(JSONObject.quote(placementName)).append(", ")
                    .append(baseParameters.getParameters()).append(')').toString()

            jsEngine.evaluate(jsToEvaluate)
        }
    }

    @JavascriptInterface
    override fun getErrorParams(errorAsString: String, callback: String) {
        launch {
            val javascriptErrorHandlerCall =
                StringBuilder().append(callback).append("(").append(JSONObject.quote(errorAsString)).append(", ")
                    .append(baseParameters.getParameters()).append(')').toString()

            jsEngine.evaluate(javascriptErrorHandlerCall)
        }
    }

    /**
     * @return returns whether the device is in low power mode/battery saving mode.
     */
    @JavascriptInterface
    override fun getIsLowPowerEnabled(): Boolean {
        // Answers synchronously on the bridge call, with no coroutine and no callback.
        return powerSaveModeListener.isLowPowerEnabled
    }

    /**
     * Called from javascript to get tracking parameters.
     *
     * @param placement: String
     * @param trackingURL: String
     * @param callback: String
     */
    @JavascriptInterface
    override fun getTrackingParams(placement: String, trackingURL: String, callback: String) {
        launch {
            "${callback}(${JSONObject.quote(placement)}, ${JSONObject.quote(trackingURL)}, ${baseParameters.getParameters()})".let {
                jsEngine.evaluate(it)
            }
        }
    }
}
