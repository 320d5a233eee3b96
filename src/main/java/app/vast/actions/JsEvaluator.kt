package app.vast.actions

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import app.bitmap.cache.MediaStoreImageSaver
import app.bitmap.cache.PictureDownloader
import app.bitmap.cache.PictureSource
import app.corejs.JsEngine
import app.presentation.tracking.AdProgressTracking
import app.presentation.tracking.AdTrackingController
import com.draratix.android.sdk.network.NetworkController
import org.json.JSONObject
import placement.js.PlacementImpl

/** Script evaluation and the parsing helpers that go with it. */
interface JsEvaluator {

    companion object {
        /** The string at [key], or null when it is absent or JSON null. */
        @JvmStatic
        fun getStringFieldOptionalString(json: JSONObject, key: String): String? = json.optNullableString(key)
    }

    /** Injects scripts into a page's WebView. */
    object Evaluator {
        /** Adds [script] to the page as a script element carrying [nonce]. */
        fun evaluate(webView: WebView, script: String, nonce: String) {
            val js = "(function(){var s=document.createElement('script');s.setAttribute('nonce'," +
                JSONObject.quote(nonce) + ");s.text=" + JSONObject.quote(script) +
                ";(document.head||document.documentElement).appendChild(s);})();"
            webView.evaluateJavascript(js, null)
        }
    }

    object ColorParser {
        /** Parses #RRGGBB / #AARRGGBB or a color name; transparent when unreadable. */
        fun parseColor(color: String): Int = try {
            Color.parseColor(color.trim())
        } catch (e: RuntimeException) {
            Color.TRANSPARENT
        }
    }

    object Evaluation {
        /** Runs scripts on the core engine and creates the objects bound to it. */
        object EvaluationRunner {
            suspend fun evaluate(jsEngine: JsEngine, script: String) = jsEngine.evaluateJs(script, null)

            fun create(placementName: String): PlacementImpl = PlacementImpl(placementName)

            fun createStorePictureManager(networkController: NetworkController, context: Context): PictureSource =
                PictureDownloader(networkController, MediaStoreImageSaver(context.applicationContext))

            fun createAdTracker(
                jsEngine: JsEngine,
                distributorId: String,
                userId: String,
                offerType: String
            ): AdProgressTracking = AdTrackingController(jsEngine, distributorId, userId, offerType)
        }
    }
}

typealias EvaluationRunner = JsEvaluator.Evaluation.EvaluationRunner
