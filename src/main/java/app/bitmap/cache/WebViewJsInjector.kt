package app.bitmap.cache

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebView
import app.vast.actions.JsEvaluator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WebView JavaScript injector.
 *
 * Injects the JavaScript into the web view.
 *
 * @param webView the WebView to inject the JavaScript into.
 */
class WebViewJsInjector(val webView: WebView) : JsInjector {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override suspend fun injectScript(script: String, nonce: String) {
        withContext(Dispatchers.Main) {
            JsEvaluator.Evaluator.evaluate(webView, script, nonce)
        }
    }

}
