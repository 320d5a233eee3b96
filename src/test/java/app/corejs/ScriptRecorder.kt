package app.corejs

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** A WebView that keeps the scripts evaluated in it: Robolectric's WebView runs none. */
class RecordingWebView(context: Context) : WebView(context) {
    val scripts = CopyOnWriteArrayList<String>()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
    }
}

internal fun recordingEngine(context: Context) = JsWebView(context).also { it.webview = RecordingWebView(context) }

internal val JsWebView.scripts get() = (webview as RecordingWebView).scripts

/** Runs main-looper work until [done] holds or 5 s pass. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return done()
}
