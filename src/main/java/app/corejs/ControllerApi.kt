/*
 * Declares the collaborators that ApplicationModule builds and re-exposes, plus three factories
 * for ad screens. Every member is read-only except adSession, which callers may set or replace at
 * any time. createAdSession takes a ControllerApi as its first argument, so the module handed to a
 * new session need not be the one building it: ApplicationModule takes distributorId from that
 * argument but userId from itself. Collaborators share the one jsEngine and scope, so work
 * launched by any of them runs alongside the others.
 */
package app.corejs

import android.content.Context
import app.activity.ActivityResultListener
import app.ad.om.OmSession
import app.ad.parameters.AdCacheParameterCollector
import app.ad.parameters.DeviceParameterCollector
import app.ad.schema.Offer
import app.ad.schema.RequiredInfo
import app.ad.schema.UiComponents
import app.bitmap.cache.ImageCacheManager
import app.bitmap.cache.PictureSource
import app.cache.journal.CacheController
import app.cache.journal.MraidController
import app.cache.journal.VastPreloadController
import app.consent.ConsentControllerIf
import app.powersave.PowerSaveModeListenerApi
import app.presentation.tracking.AdProgressTracking
import app.presentation.tracking.TrackingEventController
import app.rollback.InitializationController
import app.rollback.RollbackHandler
import app.storage.Releasable
import app.tracking.TrampolineMessage
import app.vast.actions.ActivityViewHolder
import app.vast.actions.AdSessionView
import app.vast.actions.AdViewerHolder
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.network.NetworkController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import placement.js.PlacementBridgeApi

/**
 * The SDK's collaborators, shared by the controller and the ad screens.
 */
internal interface ControllerApi {
    val context: Context
    val distributorId: String
    val userId: String
    val scope: CoroutineScope
    val threadAssert: ThreadAssert
    val networkController: NetworkController
    val platformData: DeviceParameterCollector
    /**
     * The default wiring, PresentationControllerImpl and InitializationControllerImpl all cast
     * this engine to JsWebView when built, so an engine of another type makes those constructors
     * throw.
     */
    val jsEngine: JsEngine
    val clientErrorController: ClientErrorControllerIf
    val powerSaveModeListener: PowerSaveModeListenerApi
    val cacheController: CacheController
    val preloadedVastData: AdCacheParameterCollector
    val initializationController: InitializationController
    val mraidController: MraidController
    val preferenceController: Releasable
    /**
     * This is the starting status that the default wiring hands to ConsentController, and it is
     * unknown unless a caller passes another.
     */
    val consentStatus: ConsentStatus
    val consentController: ConsentControllerIf
    val storageHelper: CoreJsStore
    val eventController: TrackingEventController
    val placementController: PlacementBridgeApi
    val imageCacheManager: ImageCacheManager
    val preloadController: VastPreloadController
    val updateController: RollbackHandler
    /**
     * Nullable, so every reader must handle the case where no session has been attached.
     */
    var adSession: OmSession?
    val storePictureManager: PictureSource

    /**
     * PresentationControllerImpl calls this with the same module as receiver and argument, itself
     * as the listener, the current time in milliseconds as sessionId and a fresh unlimited channel
     * that it keeps for later script messages.
     */
    fun createAdSession(
        applicationModule: ControllerApi,
        ad: Offer,
        activityResultListener: ActivityResultListener,
        appToken: String?,
        sessionId: Long,
        catalogFrameParams: String,
        trampolineChannel: ReceiveChannel<TrampolineMessage>,
        adProgressTracking: AdProgressTracking
    ): AdSessionView

    fun createActivityView(activityResultListener: ActivityResultListener, uiComponents: UiComponents): ActivityViewHolder

    fun createAdViewer(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheManager,
        platformData: DeviceParameterCollector,
        preloadedVastData: AdCacheParameterCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): AdViewerHolder
}
