/*
 * Hosts a WebView that runs a shared core script and then evaluates further scripts against it.
 * loadSharedJs wraps the script in a minimal HTML page and suspends until that page finishes
 * loading. Messages passed to reportJsError are checked for uncaught-error text, and a match sets
 * hasError, which decides loadSharedJs's result. The webview property must be assigned before any
 * method that touches it, and close ends its use.
 */
package app.corejs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import app.bitmap.cache.ClientErrorType
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WebView that is used to evaluate the core JavaScript.
 */
internal class JsWebView(val context: Context) : JsEngine, JsStorage {

    override var analyticsController: ClientErrorControllerIf? = null
    /**
     * Must be assigned before loadSharedJs, evaluateJs, addJsInterface or close is called, or
     * those calls throw UninitializedPropertyAccessException.
     */
    lateinit var webview: WebView
    /**
     * Set only by reportJsError; loadSharedJs reads it when the page finishes to choose between
     * true and false.
     */
    override var hasError = false

    /**
     * Matched as case-sensitive substrings, so "Uncaught TypeError: x is undefined" counts as an
     * error but "uncaught typeerror" does not.
     */
    private val errorSignatures = listOf(
        "Uncaught ReferenceError",
        "Uncaught SyntaxError",
        "Unexpected token",
        "Uncaught TypeError"
    )

    private val listeners = mutableListOf<JsErrorListener>()

    fun addListener(listener: JsErrorListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: JsErrorListener) {
        listeners.remove(listener)
    }

    /**
     * Every message is debug-logged, but only one containing a signature notifies listeners, sets
     * hasError and goes to analytics, cut to its first 800 characters.
     */
    fun reportJsError(message: String) {
        DraraTixLog.longDebugLog("DraraTixCore", message)
        if (errorSignatures.any { message.contains(it) }) {
            DraraTixLog.e("Core threw an uncaught error. $message")
            listeners.forEach { it.onError(message) }
            hasError = true

            analyticsController?.sendClientError(
                ClientErrorType.HYPRErrorCollectionTypeJavaScriptEvaluation,
                message.take(800),
                4
            )
        }
    }

    override suspend fun loadSharedJs(script: String): Boolean {
        // The client is installed before the page is loaded, so the finish event cannot fire
        // before the continuation is waiting for it.
        return suspendCoroutine { continuation ->
            webview.setWebViewClient(object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    DraraTixLog.d("onPageStarted")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    DraraTixLog.d("onPageFinished for core WebView")
                    if (hasError) {
                        continuation.resume(false)
                    } else {
                        continuation.resume(true)
                    }
                }
            })
            // The script is inlined inside a script tag, so it runs as part of the page load and
            // any uncaught error it throws is raised before onPageFinished.
            val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
            </head>
            <body>
                <script>${script}</script>
            </body>
            </html>
            """
            DraraTixLog.d("Loading shared JS...")

            webview.loadDataWithBaseURL("file://", html, "text/html", "UTF-8", null)
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override suspend fun evaluateJs(script: String, callback: ((String) -> Unit)?) {
        // WebView methods must be called on the main thread, so evaluation is switched to
        // Dispatchers.Main whatever the caller's dispatcher is. Because lines are joined with
        // spaces, the script must not rely on line breaks, for example for // comments.
        withContext(Dispatchers.Main) {
            // The script is flattened into a single line before evaluation
            webview.evaluateJavascript(script.trimIndent().trimMargin().lines().joinToString(" "), callback?.let { cb -> JsValueCallback(cb) })
        }
    }

    @SuppressLint("AddJavascriptInterface")
    fun addJsInterface(jsInterface: Any, name: String) = webview.addJavascriptInterface(jsInterface, name)

    /**
     * Disables JavaScript and detaches both clients before blanking and destroying the view, so
     * the instance cannot be used afterwards.
     */
    override fun close() {
        with(webview) {
            settings.javaScriptEnabled = false
            webViewClient = WebViewClient()
            webChromeClient = null
            loadUrl("about:blank")
            destroy()
        }
    }
}
