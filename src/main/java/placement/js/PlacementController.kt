/*
 * Keeps placement state in step between Kotlin and a JavaScript PlacementController running in a
 * JsWebView. Kotlin calls turn placement definitions and load requests into JS source strings and
 * evaluate them on a main-thread coroutine scope. The JS side calls back through the annotated
 * methods, which also move onto that scope before changing a placement's availability and
 * notifying its listener. All paths share the placements set, and lookups by name add any
 * placement that is missing. The script built by loadAd refers to the HYPRPlacementController
 * variable that updatePlacements' script defines.
 */
package placement.js

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import app.vast.actions.JsEvaluator
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.ad.parameters.CompositeParameterCollector
import app.ad.parameters.ParameterRequest
import app.common.text.util.LogMessage
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import kotlin.coroutines.CoroutineContext

@SuppressLint("AddJavascriptInterface")
class PlacementController(
    private val jsEngine: JsEngine,
    val queryParams: ParameterCollectorIf,
) : PlacementBridgeApi, CoroutineScope {

    /**
     * MainScope runs every launched block on the main dispatcher, so WebView JavascriptInterface
     * callbacks, which arrive on a background thread, do their work on the main thread.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * A plain mutable set that is not synchronized, looked up by name through linear scans.
     */
    override val placements: MutableSet<PlacementImpl> = mutableSetOf()

    init {
        // Exposes this controller to the JS side under the listener name
        (jsEngine as JsWebView).addJsInterface(this, "HYPRPlacementListener")
    }

    override fun updatePlacements(
        placementsJsonString: String,
        placementDelegator: PlacementImpl.PlacementDelegator
    ) {
        // Merges the parsed placements into the set by name. An existing entry keeps its identity,
        // and so its listener, and only its type and delegator are replaced. Entries missing from
        // the JSON stay in the set. For example, with {a} held and JSON [a, b], a is updated and b
        // is added.
        for (placementFromString in parsePlacements(placementDelegator, placementsJsonString)) {
            val placementFromDelegator =
                placements.firstOrNull { placementFromString.name == it.name }
            if (placementFromDelegator != null) {
                placementFromDelegator.placementType = placementFromString.placementType
                placementFromDelegator.delegator = placementDelegator
            } else {
                placements.add(placementFromString)
            }
        }
        // The JS controller is rebuilt asynchronously from the same JSON string, after the
        // Kotlin-side merge has already finished.
        launch {
            val jsStringBuilder =
                LogMessage.create("var HYPRPlacementController = new PlacementController(")
                    .append(placementsJsonString).append(");").toString()
            JsEvaluator.Evaluation.EvaluationRunner.evaluate(
                jsEngine,
                jsStringBuilder
            )
        }
    }

    /**
     * Gets or creates by name. A new placement is added to the set, so later calls return that
     * same instance.
     */
    override fun getPlacement(placementName: String): Placement {
        return placements.find { it.name == placementName }
            ?: JsEvaluator.Evaluation.EvaluationRunner.create(placementName).also {
                placements.add(it)
            }
    }

    override fun loadAd(placementName: String) {
        launch {
            // Query parameters are collected for the "inventoryCheck" request and sent as a JSON
            // object literal.
            val queryParamsJson =
                CompositeParameterCollector(queryParams, ParameterRequest("inventoryCheck"))
                    .getParameters().toString()
            // For placement "main" this builds HYPRPlacementController.loadAd('main', {...}).
            val js =
                LogMessage.create("HYPRPlacementController.loadAd('").append(placementName)
                    .append("', ").append(queryParamsJson).append(')').toString()
            JsEvaluator.Evaluation.EvaluationRunner.evaluate(jsEngine, js)
        }
    }

    @JavascriptInterface
    override fun onAdCleared(placementName: String) {
        launch {
            DraraTixLog.d("onAdCleared - $placementName")
            // Clearing only marks the placement unavailable. Unlike expiry or failure, it does not
            // notify the listener.
            getPlacement(placementName).let { (it as PlacementImpl).available = false }
        }
    }

    @JavascriptInterface
    override fun onAdExpired(placementName: String) {
        launch {
            DraraTixLog.d("onAdExpired - $placementName")
            getPlacement(placementName).let {
                (it as PlacementImpl).available = false
                (it.listener)?.onAdExpired(it)
            }
        }
    }

    @JavascriptInterface
    override fun onLoadAdFailure(placementName: String, error: String) {
        launch {
            DraraTixLog.d("onLoadAdFailure - $error")
            getPlacement(placementName).let {
                (it as PlacementImpl).available = false
                (it.listener)?.onAdNotAvailable(it)
            }
        }
    }

    @JavascriptInterface
    override fun onLoadAdSuccess(placementName: String, hasAdInPool: Boolean) {
        launch {
            // Availability follows hasAdInPool, and the listener hears onAdAvailable or
            // onAdNotAvailable to match.
            getPlacement(placementName).let {
                (it as PlacementImpl).available = hasAdInPool
                (it.listener)?.apply {
                    if (hasAdInPool) {
                        onAdAvailable(it)
                    } else {
                        onAdNotAvailable(it)
                    }
                }
            }
        }
    }

    /**
     * JSONArray throws JSONException if the input is not an array. An empty array gives an empty
     * set.
     */
    companion object PlacementsParser {
        // Parses a JSON array of placement definitions into placements
        fun parsePlacements(
            placementDelegator: PlacementImpl.PlacementDelegator,
            placementsJsonString: String
        ) =
            JSONArray(placementsJsonString).let {
                (0 until it.length()).map { i ->
                    PlacementImpl.PlacementImplParser.parse(placementDelegator, it.get(i).toString())
                }.toSet()
            }
    }
}
