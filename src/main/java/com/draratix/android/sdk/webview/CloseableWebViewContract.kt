/*
 * Contracts for a closeable web view: the view holds a presenter, and a parent presenter hears
 * when the web view is shown or hidden.
 */
package com.draratix.android.sdk.webview

interface CloseableWebViewContract {
    interface View {
        var presenter: Presenter
    }

    interface Presenter {
        fun onBackPressed(): Boolean
        fun hide()
        fun showUrl(url: String)
    }

    interface ParentPresenter {
        fun onWebViewShown()
        fun onWebViewHidden()
    }
}
