/*
 * Drives a closeable web view for a parent presenter. Showing loads an http or https URL and makes
 * the container visible, and hiding blanks the page and removes the container. Each change is
 * reported to the parent, and the view is cast to CloseableWebView.
 */
package app.presentation.webview

import android.view.View
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.CloseableWebViewContract

class CloseableWebViewPresenter(
    private val view: CloseableWebViewContract.View,
    private val parentPresenter: CloseableWebViewContract.ParentPresenter
) : CloseableWebViewContract.Presenter {
    init {
        view.presenter = this
    }

    /**
     * A back press is consumed only while the container is visible. It steps back in web history,
     * or hides the view once there is no history, and it returns false otherwise so the caller
     * handles it.
     */
    override fun onBackPressed(): Boolean {
        return if ((view as CloseableWebView).container.visibility == View.VISIBLE) {
            if (view.webView.canGoBack()) {
                view.webView.goBack()
            } else {
                hide()
            }
            true
        } else {
            false
        }
    }

    override fun hide() {
        (view as CloseableWebView).isHidden = true
        view.webView.loadUrl("about:blank")
        view.container.visibility = View.GONE
        parentPresenter.onWebViewHidden()
    }

    override fun showUrl(url: String) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            DraraTixLog.w("URL($url) does not start with http or https")
        } else {
            (view as CloseableWebView).loadUrl(url, true)
            view.container.visibility = View.VISIBLE
            parentPresenter.onWebViewShown()
        }
    }
}
