/*
 * Customises WebView chrome callbacks for a view controller. It supplies a fallback video poster,
 * hands new-window requests to the controller's closeable web view when popups are allowed, and
 * passes file choosing to a listener.
 */
package app.vast.actions

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.draratix.android.sdk.activity.DraraTixBaseViewController
import com.draratix.android.sdk.utility.DraraTixLog

class ViewChromeClient(val baseViewController: DraraTixBaseViewController) : WebChromeClient() {

    interface FileChooserListener
    var fileChooserListener: FileChooserListener? = null

    /**
     * When the platform gives no default poster, it returns a blank 10x10 bitmap instead of null.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        return super.getDefaultVideoPoster()
            ?: Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        DraraTixLog.d("onCreateWindow called from DraraTixWebChromeClient")

        if (baseViewController.allowsPopups()) {
            baseViewController.closeableWebView()?.handlePopup(resultMsg)
            return true
        }

        return false
    }

    /**
     * The listener is cast to FileChooserHandler. With no listener set, or a non-true result, the
     * chooser is reported as not shown.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean = (fileChooserListener as FileChooserHandler?)?.openFileChooser(filePathCallback) == true
}
