package app.corejs

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Passes the core WebView's console output to the engine, which reports script errors. */
internal class JsWebChromeClient(private val jsWebView: JsWebView) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        jsWebView.reportJsError("${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
        return true
    }
}
