/*
 * Defines the pieces an ad screen is built from. AdSessionView holds one session's parameters and
 * opens the ad activity when shown. The holder interfaces expose the result listener, UI
 * components, image cache, parameter collectors and required info that screens read. The small
 * interfaces let a screen hear page-ready timeouts, run a cancellable timer and answer file
 * chooser requests.
 */
package app.vast.actions

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import app.activity.ActivityResultListener
import app.ad.schema.RequiredInfo
import app.ad.schema.UiComponents
import app.ad.parameters.AdCacheParameterCollector
import app.ad.parameters.DeviceParameterCollector
import app.bitmap.cache.ImageCacheManager
import app.corejs.AdSessionParams
import app.presentation.tracking.AdProgressTracking
import com.draratix.android.sdk.activity.DraraTixAdActivity
import com.draratix.android.sdk.activity.DraraTixBaseViewController

/** One showing of an ad: [show] opens its screen. */
internal interface AdSessionView {
    val params: AdSessionParams
    fun adTracker(): AdProgressTracking
    fun show(context: Context)
}

internal class AdSessionViewImpl(override val params: AdSessionParams) : AdSessionView {
    /**
     * Reads the tracker from the session parameters instead of keeping its own.
     */
    override fun adTracker() = params.adTracker
    /**
     * Passes itself to the activity, which stores it by session id and takes it back out in
     * onCreate.
     */
    override fun show(context: Context) = DraraTixAdActivity.start(context, this)
}

interface ActivityViewHolder {
    val activityResultListener: ActivityResultListener
    val uiComponents: UiComponents
}

class ActivityView(
    override val activityResultListener: ActivityResultListener,
    override val uiComponents: UiComponents
) : ActivityViewHolder

interface AdViewerHolder : ActivityViewHolder {
    val imageCacheManager: ImageCacheManager
    val platformData: DeviceParameterCollector
    val preloadedVastData: AdCacheParameterCollector
    val requiredInformation: List<RequiredInfo>
}

class AdViewer(
    override val activityResultListener: ActivityResultListener,
    override val imageCacheManager: ImageCacheManager,
    override val platformData: DeviceParameterCollector,
    override val preloadedVastData: AdCacheParameterCollector,
    override val uiComponents: UiComponents,
    override val requiredInformation: List<RequiredInfo>
) : AdViewerHolder

interface ErrorDialogHolder {
    val controller: DraraTixBaseViewController
}

interface NativeCloseHolder {
    val controller: DraraTixBaseViewController
}

interface PageReadyTimeoutListener {
    fun onPageReadyTimeout()
}

interface ReadyTimer {
    fun start(delayMillis: Long, pageReadyTimeoutListener: PageReadyTimeoutListener)
    fun cancel()
}

interface FileChooserHandler : ViewChromeClient.FileChooserListener {
    /**
     * The base view controller's version answers any earlier pending callback with null, keeps
     * this one, launches a system chooser and returns true.
     */
    fun openFileChooser(filePathCallback: ValueCallback<Array<Uri>>): Boolean
}
