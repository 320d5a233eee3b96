/*
 * Holds a full-size WebView and a close button inside a white FrameLayout that starts GONE.
 * loadUrl and handlePopup both clear isHidden, but only handlePopup makes the container visible.
 * The X button calls presenter.hide(), so presenter has to be assigned before the button can be
 * tapped, or the lateinit access throws.
 */
package app.presentation.webview

import android.content.Context
import android.graphics.Color
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import app.vast.actions.GuardedWebView
import com.draratix.android.sdk.webview.CloseableWebViewContract

/** A web view over the ad with a close button; hidden until a URL or popup is shown in it. */
class CloseableWebView(context: Context, userAgent: String?) : CloseableWebViewContract.View {
    override lateinit var presenter: CloseableWebViewContract.Presenter
    var isHidden = true
    /**
     * Setting a plain WebViewClient keeps navigations inside this view instead of handing links to
     * another app.
     */
    val webView: WebView = GuardedWebView(context, userAgent).apply { webViewClient = WebViewClient() }
    val container = FrameLayout(context).apply {
        visibility = View.GONE
        setBackgroundColor(Color.WHITE)
        addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(Button(context).apply {
            text = "X"
            // Closing is left to the presenter; this view does not hide itself here.
            setOnClickListener { presenter.hide() }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.TOP))
    }

    fun loadUrl(url: String, clearHistory: Boolean) {
        isHidden = false
        // Clearing history first means back navigation cannot return to pages shown before this
        // URL.
        if (clearHistory) webView.clearHistory()
        webView.loadUrl(url)
    }

    /** Hands this web view to a page's window.open and shows it. */
    fun handlePopup(resultMsg: Message) {
        (resultMsg.obj as WebView.WebViewTransport).webView = webView
        // sendToTarget hands the transport back to the WebView that asked, which then loads the
        // popup into this view, so the webView must be set on the transport first.
        resultMsg.sendToTarget()
        isHidden = false
        container.visibility = View.VISIBLE
    }
}
