/*
 * Configures a WebView at construction (JavaScript, DOM storage, zoom, app cache, media autoplay,
 * mixed content, cookies) and then guards its lifecycle. destroy() sets a one-way destroyed flag,
 * after which loadUrl and the JavaScript-interface methods only log an error. Registered interface
 * names are kept in a set so destroy() can remove every one. stopLoading records the stopped URL
 * until clearHistory clears it, and visibility flips are forwarded to an optional listener.
 */
package app.vast.actions

import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.draratix.android.sdk.utility.DraraTixLog

class GuardedWebView(context: Context, val userAgent: String?) : WebView(context) {

    /**
     * Names passed to addJavascriptInterface; removal only reaches the superclass for names held
     * here.
     */
    private val jsInterfaces: MutableSet<String> = HashSet()

    var cancelledUrl: String? = null
        private set

    var destroyed: Boolean = false

    var visibilityChangedListener: ((Boolean) -> Unit)? = null

    /**
     * Set from the visibility at construction; onVisibilityChanged compares new states against it.
     */
    var visible = visibility == View.VISIBLE

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.displayZoomControls = false
        settings.builtInZoomControls = true
        settings.setSupportMultipleWindows(true)

        settings.setAppCacheEnabled(true)
        settings.setAppCachePath(context.cacheDir.getAbsolutePath())

        // A null or blank agent keeps the WebView's default user-agent string.
        userAgent?.let {
            if (it.isNotBlank()) {
                settings.setUserAgentString(it)
            }
        }

        settings.mediaPlaybackRequiresUserGesture = false

        // setAcceptThirdPartyCookies exists only from API 21, so older devices get only the global
        // accept-cookie flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
    }

    private fun removeAllJavascriptInterfaces() {
        for (jsInterface in jsInterfaces) {
            super.removeJavascriptInterface(jsInterface)
        }
        jsInterfaces.clear()
    }

    override fun addJavascriptInterface(jsInterface: Any, jsInterfaceName: String) {
        when {
            destroyed -> {
                DraraTixLog.e("addJavascriptInterface called when webview destroyed")
            }
            // Set.add returns false for a name already present, so a second registration under the
            // same name is ignored.
            jsInterfaces.add(jsInterfaceName) -> {
                super.addJavascriptInterface(jsInterface, jsInterfaceName)
            }
        }
    }

    override fun destroy() {
        if (destroyed) {
            DraraTixLog.e("Multiple calls to on DraraTixWebView.destroy().  Ignoring.")
            return
        }
        // Runs before destroyed is set, since loadUrl refuses to load once the flag is true.
        loadUrl("about:blank")
        onPause()
        removeAllViews()
        removeAllJavascriptInterfaces()

        destroyed = true
        visibilityChangedListener = null

        setWebChromeClient(null)
        setWebViewClient(WebViewClient())

        // The actual destroy runs later on the view's message queue
        post { super.destroy() }
    }

    override fun loadUrl(url: String) {
        when {
            destroyed -> {
                DraraTixLog.e("Load URL called when webview destroyed")
            }
            else -> {
                super.loadUrl(url)
            }
        }
    }

    override fun removeJavascriptInterface(jsInterfaceName: String) {
        when {
            destroyed -> {
                DraraTixLog.e("removeJavascriptInterface called when webview destroyed")
            }
            jsInterfaces.remove(jsInterfaceName) -> {
                super.removeJavascriptInterface(jsInterfaceName)
            }
        }
    }

    override fun clearHistory() {
        this.cancelledUrl = null
        super.clearHistory()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val currentVisibility = visibility == View.VISIBLE
        // Fires only on a real change: VISIBLE, then INVISIBLE, then GONE calls the listener once,
        // with false.
        if (currentVisibility != this.visible) {
            this.visible = currentVisibility

            visibilityChangedListener?.let {
                it(visible)
            }
        }
    }

    override fun stopLoading() {
        DraraTixLog.d("stopLoading called for ${url}")
        // Read before super.stopLoading so the page being stopped is the one stored.
        this.cancelledUrl = url

        super.stopLoading()
    }
}
