/*
 * Fakes the browser side of SDK start-up for Robolectric tests. A WebView shadow records each
 * loaded view and its evaluated scripts in a static list. A driver object pumps the main looper,
 * finishes page loads and plays queued answers to the init controller. A loopback HTTP server
 * supplies the core scripts. The view list and the answer queue are static, so tests call reset
 * before each run.
 */
package app.corejs

import android.webkit.ValueCallback
import android.webkit.WebView
import app.rollback.InitializationControllerImpl
import com.draratix.android.sdk.utility.DraraTixProperties
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every WebView that loads a page, with the scripts evaluated in it. */
@Implements(WebView::class)
class CoreScriptShadow : ShadowWebView() {
    /**
     * Holds every script passed to evaluateJavascript, in order; step counts the init asks among
     * them.
     */
    val scripts = CopyOnWriteArrayList<String>()
    /**
     * Reset on each new page load, so step calls onPageFinished once per load.
     */
    var finished = false
    /**
     * Counts the asks in scripts that have been answered; step answers only the asks beyond this
     * count, so repeated rounds never answer the same ask twice.
     */
    var answered = 0

    @Implementation
    public override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        finished = false
        // A view is listed on its first load only; later loads just reset finished.
        if (this !in views) views += this
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }

    companion object {
        /**
         * This list is static, so it outlives each shadow instance and keeps its entries until
         * reset clears it.
         */
        val views = CopyOnWriteArrayList<CoreScriptShadow>()
    }
}

/**
 * Does the WebView's and the core script's part: finishes each page load and answers each
 * initialisation ask through DraraTixInitListener (next queued answer, else the placements).
 */
internal object CoreScript {
    const val PLACEMENTS = """[{"name":"rewarded","type":"rewarded"}]"""
    val answers = ArrayDeque<(InitializationControllerImpl) -> Unit>()

    fun reset() {
        CoreScriptShadow.views.clear()
        answers.clear()
    }

    /**
     * Each round drives every view and then tests done; the result is idleUntil's, which is false
     * after 5 s.
     */
    fun runUntil(done: () -> Boolean) = idleUntil { step(); done() }

    private fun step() = CoreScriptShadow.views.forEach { v ->
        if (!v.finished) {
            v.finished = true
            v.webViewClient.onPageFinished(null, "file://")
        }
        // Any evaluated script that contains an initSDK or upgradeFailed call counts as an ask;
        // for example, two such scripts with answered at 1 give one more answer.
        val asks = v.scripts.count { "initSDK(" in it || "upgradeFailed(" in it }
        while (v.answered < asks) {
            v.answered++
            val answer = answers.removeFirstOrNull() ?: { it.initializationSuccessWithPlacements(PLACEMENTS) }
            // When the queue is empty, the default answer reports success with the single rewarded
            // placement. The answer gets the controller registered under the listener name, as if
            // the script had called it.
            answer(v.getJavascriptInterface("DraraTixInitListener") as InitializationControllerImpl)
        }
    }
}

/** Initialises [sdk], doing the script's part, and returns its result. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun initialise(sdk: SdkController): SdkController.InitResult {
    val init = sdk.async { sdk.initializeCore() }
    // Because runUntil stops after 5 s, a start-up that never finishes fails with this message
    // instead of hanging.
    check(CoreScript.runUntil { init.isCompleted }) { "initialisation did not finish" }
    // getCompleted needs a completed Deferred, and the check above makes sure of that; an
    // exception thrown inside initializeCore is rethrown here.
    return init.getCompleted()
}

/** A loopback server for core scripts (good, slow, broken) and the ad server; the SDK's base URL points at it. */
fun serveCoreScripts(): String {
    // Port 0 lets the OS choose a free port, which is read back from server.address below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // slow.js answers only after 3 s and broken.js returns 500, so tests can drive downloads that
    // fail.
    server.createContext("/") { ex ->
        val (code, body) = when (ex.requestURI.path) {
            "/core.js" -> 200 to "/* core script v2 */ function InitializationController() {}"
            "/slow.js" -> { Thread.sleep(3000); 200 to "/* too late */" }
            "/broken.js" -> 500 to "error"
            "/omsdk.js" -> 200 to "/* om sdk */"
            else -> 200 to ""
        }
        val bytes = body.toByteArray()
        // A length of -1 means no response body, while 0 would mean chunked output, so empty
        // answers use -1 and skip the write.
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }
    server.start()
    // The URL is also returned, so tests can build script addresses from it.
    return "http://127.0.0.1:${server.address.port}".also { DraraTixProperties.baseUrl = it }
}
