package com.draratix.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import app.ad.schema.BasicOffer
import app.ad.schema.MraidAd
import app.ad.schema.ViewingSession
import app.ad.schema.WebTrafficOffer
import app.dialog.AlertDialogView
import app.dialog.DialogPresenter
import app.presentation.webview.CloseableWebView
import app.presentation.webview.CloseableWebViewPresenter
import app.tracking.TrampolineMessage
import app.vast.actions.AdSessionView
import app.vast.actions.ErrorDialogHolder
import app.vast.actions.ErrorDialogOkAction
import app.vast.actions.FileChooserHandler
import app.vast.actions.GuardedWebView
import app.vast.actions.NativeCloseHolder
import app.vast.actions.PageReadyTimeoutListener
import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webview.CloseableWebViewContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * What every ad screen shares: its session, closing, the popup web view, the file chooser, the error dialog.
 * An mraid offer shows in this screen itself.
 */
open class DraraTixBaseViewController internal constructor(
    val activity: Activity,
    internal val session: AdSessionView
) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main), FileChooserHandler,
    PageReadyTimeoutListener, ErrorDialogHolder, NativeCloseHolder, CloseableWebViewContract.ParentPresenter {

    override val controller get() = this
    internal val params get() = session.params
    internal val module get() = params.draraTixModule
    val adId get() = params.ad.id
    val errorReporter get() = module.clientErrorController
    val root = FrameLayout(activity)
    private var popup: CloseableWebView? = null
    private var popupPresenter: CloseableWebViewContract.Presenter? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var mraidFrame: WebView? = null
    /** The viewing being shown, with its id and tokens; none for an mraid offer. */
    internal open val viewing: ViewingSession? get() = null

    open fun onCreate() {
        activity.setContentView(root)
        params.activityResultListener.onAdStarted(adId)
        (params.ad as? MraidAd)?.let { launch { showMraid(it) } }
    }

    /** Shows the mraid offer's preloaded frame, else its player page, until the script closes or dismisses it. */
    private suspend fun showMraid(ad: MraidAd) {
        val preloaded = module.mraidController.preloadedPlacements.values.firstOrNull { it.ad.id == ad.id }
        preloaded?.let { module.mraidController.preloadedPlacements.remove(it.placementName) }
        val frame = preloaded?.catalogFrame?.await()
            ?: GuardedWebView(activity, ad.userAgent).apply { loadUrl(ad.mraidPlayerUrl ?: ad.basic.catalogFrameUrl ?: params.baseUrl) }
        mraidFrame = frame
        root.addView(frame, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        params.trampolineChannel.consumeEach { if (it == TrampolineMessage.Close || it == TrampolineMessage.Dismiss) closeWithAction(AdClosedAction.UNKNOWN) }
    }

    /** Back goes first to the closeable web view, then to [onBack]. */
    fun onBackPressed() {
        if (popupPresenter?.onBackPressed() != true) onBack()
    }

    protected open fun onBack() {
        launch { closeWithAction(AdClosedAction.UNKNOWN) }
    }

    open fun onPause() {
        if (!activity.isFinishing) sendSharing(dismiss = false, backgrounded = true)
    }

    open fun onResume() {}

    open fun onDestroy() {
        popup?.webView?.destroy()
        mraidFrame?.destroy()
        cancel()
        params.activityResultListener.onAdFinished(adId)
    }

    internal fun adTracker() = session.adTracker()

    suspend fun updateAdClosedAction(action: AdClosedAction) = adTracker().updateAdClosedAction(action)

    /** Reports how the ad was closed (once per ad) and closes the screen. */
    suspend fun closeWithAction(action: AdClosedAction) {
        updateAdClosedAction(action)
        finishAd()
    }

    fun finishAd() {
        if (activity.isFinishing) return
        sendSharing(dismiss = true, backgrounded = false)
        activity.finish()
    }

    private fun sendSharing(dismiss: Boolean, backgrounded: Boolean) = viewing?.let {
        module.eventController.sendSharing(params.sessionId.toString(), it.viewingId, dismiss, backgrounded)
    }

    /** The ad was watched or visited to its end: the script hears `completed`, the server gets the completion. */
    fun onAdCompleted() {
        val viewing = viewing ?: return
        val offerRewardToken = ((params.ad as? WebTrafficOffer)?.basic ?: params.ad as? BasicOffer)?.rewardToken
        module.scope.launch {
            adTracker().updateAdProgressState(AdProgressState.COMPLETED)
            module.eventController.sendCompletionRequest(module.userId,
                viewing.rewardToken.ifEmpty { offerRewardToken.orEmpty() }, viewing.token, viewing.viewingId)
        }
    }

    /** Pages may open popups: they show in [closeableWebView]. */
    fun allowsPopups() = true

    /** The closeable web view over the ad, made when first needed. */
    fun closeableWebView(): CloseableWebView? = popup ?: CloseableWebView(activity, params.ad.userAgent).also {
        popup = it
        popupPresenter = CloseableWebViewPresenter(it, this)
        root.addView(it.container, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun showUrl(url: String) {
        closeableWebView()
        popupPresenter?.showUrl(url)
    }

    override fun onWebViewShown() = DraraTixLog.d("closeable web view shown")

    override fun onWebViewHidden() = DraraTixLog.d("closeable web view hidden")

    override fun openFileChooser(filePathCallback: ValueCallback<Array<Uri>>): Boolean {
        fileCallback?.onReceiveValue(null)
        fileCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST)
        return true
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            val picked = data?.takeIf { resultCode == Activity.RESULT_OK }
            fileCallback?.onReceiveValue(picked?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: picked?.data?.let { arrayOf(it) })
            fileCallback = null
        }
    }

    /** The page did not get ready in time: tell the user, whose OK closes the ad. */
    override fun onPageReadyTimeout() {
        showDialog(null, activity.getString(R.string.draratix_ad_display_error),
            listOf(activity.getString(android.R.string.ok))) { launch { ErrorDialogOkAction(this@DraraTixBaseViewController)() } }
    }

    /** Shows a native dialog with up to three buttons; [onTap] gets the tapped button's name. */
    fun showDialog(title: String?, message: String, buttons: List<String>, onTap: (String) -> Unit) =
        AlertDialogView().apply {
            presenter = DialogPresenter(object : DialogPresenter.Model {
                override fun onShown() = DraraTixLog.d("dialog shown")
                override fun onDismissed() = DraraTixLog.d("dialog dismissed")
                override fun onButtonTapped(buttonName: String) = onTap(buttonName)
            })
            show(activity, title, message, buttons)
        }

    companion object {
        const val FILE_CHOOSER_REQUEST = 0x4452
    }
}
