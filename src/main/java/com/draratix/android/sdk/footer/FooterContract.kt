/*
 * Splits the footer into a view side and a presenter side. The view sets the footer's look and
 * navigation buttons and reports whether its context is gone. The presenter receives back, forward
 * and link taps through NavigationPresenter and URLPresenter, which a controller can implement
 * without the full Presenter.
 */
package com.draratix.android.sdk.footer

import android.graphics.Bitmap

interface FooterContract {
    interface View {
        fun setPresenter(presenter: Presenter)
        fun setVisible(visible: Boolean)
        fun setMinimumHeight(minHeight: Int)
        fun enableNavigation(enable: Boolean)
        fun setText(text: String)
        fun setBackgroundColor(color: Int)
        fun setIcon1(bitmap: Bitmap, width: Int, height: Int, alignment: String)
        fun setIcon2(bitmap: Bitmap, width: Int, height: Int, alignment: String)
        fun isContextInvalid(): Boolean
        fun enableBackNavigation(enable: Boolean)
        fun enableForwardNavigation(enable: Boolean)
    }

    interface Presenter : URLPresenter, NavigationPresenter {
        fun enableBackwardNavigation(enable: Boolean)
        fun enableForwardNavigation(enable: Boolean)
        fun setVisible(visible: Boolean)
    }

    interface URLPresenter {
        fun didTapURL(url: String)
    }

    interface NavigationPresenter {
        fun didTapBack()
        fun didTapForward()
    }
}
