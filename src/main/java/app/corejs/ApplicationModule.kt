/*
 * Builds and holds the SDK's shared object graph, then hands out per-ad session and view objects.
 * Each constructor parameter's default builds one collaborator from parameters declared above it.
 * As a result, one coroutine scope, one thread assert, one network controller, one JS engine and
 * one error controller are shared by everything built here. The class body republishes those
 * instances as ControllerApi properties. Its three factory methods build new session, activity and
 * viewer objects on each call rather than caching them.
 */
package app.corejs

import android.content.Context
import android.os.PowerManager
import android.webkit.WebView
import app.ad.om.OmSession
import app.ad.parameters.AdCacheCollector
import app.ad.parameters.AdCacheParameterCollector
import app.ad.parameters.CompositeParameterCollector
import app.ad.parameters.DeviceParameterCollector
import app.ad.parameters.MraidPreloadParameterCollector
import app.ad.schema.Offer
import app.ad.schema.RequiredInfo
import app.ad.schema.UiComponents
import app.activity.ActivityResultListener
import app.bitmap.cache.ImageCache
import app.bitmap.cache.ImageCacheManager
import app.bitmap.cache.PictureSource
import app.cache.journal.CacheController
import app.cache.journal.CacheManager
import app.cache.journal.MraidController
import app.cache.journal.VastPreloadController
import app.consent.ConsentController
import app.consent.ConsentControllerIf
import app.powersave.PowerSaveModeListenerApi
import app.presentation.tracking.AdProgressTracking
import app.presentation.tracking.ClientErrorController
import app.presentation.tracking.ParameterController
import app.presentation.tracking.ParameterControllerImpl
import app.presentation.tracking.TrackingEventController
import app.presentation.tracking.TrackingEventSink
import app.rollback.InitializationController
import app.rollback.InitializationControllerImpl
import app.rollback.RollbackController
import app.rollback.RollbackHandler
import app.storage.LocalStorage
import app.storage.Releasable
import app.storage.SharedDataController
import app.tracking.TrampolineMessage
import app.vast.actions.ActivityView
import app.vast.actions.ActivityViewHolder
import app.vast.actions.AdSessionView
import app.vast.actions.AdSessionViewImpl
import app.vast.actions.AdViewer
import app.vast.actions.AdViewerHolder
import app.vast.actions.EvaluationRunner
import placement.js.PlacementBridgeApi
import placement.js.PlacementController
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.network.HttpNetworkController
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.powersavemode.DefaultPowerSaveModeListener
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.plus

/**
 * Kotlin default arguments can only refer to parameters declared earlier, so this parameter order
 * is a dependency order. Moving jsEngine below errorCaptureController, or platformData below the
 * controllers that take it, would stop the defaults from compiling. A caller that passes its own
 * instance for one parameter changes what every later default receives. The default
 * errorCaptureController casts jsEngine to JsWebView, so a custom jsEngine of another type also
 * needs a custom errorCaptureController.
 */
@ExperimentalCoroutinesApi
internal class ApplicationModule(
    applicationContext: Context,
    distributorId: String,
    userId: String,
    scope: CoroutineScope = MainScope() + CoroutineName("DraraTixController"),
    threadAssert: ThreadAssert = DefaultThreadAssert(),
    networkController: NetworkController = HttpNetworkController(applicationContext),
    platformData: DeviceParameterCollector = DeviceParameterCollector(
        applicationContext,
        distributorId,
        userId,
        threadAssert = threadAssert
    ),
    jsEngine: JsEngine = JsWebView(applicationContext).also {
        /**
         * The WebView is created from the JsWebView's own context and attached after construction,
         * so the settings and client below are applied to that same instance.
         */
        it.webview = WebView(it.context)
        /**
         * These settings are applied before any script runs, because the engine executes
         * JavaScript inside this WebView.
         */
        it.webview.settings.apply {
            // Script execution must be on, or the WebView cannot run any JavaScript and the engine
            // has nothing to evaluate.
            javaScriptEnabled = true
            // DOM storage is turned on explicitly, so scripts running in the engine can use Web
            // Storage.
            domStorageEnabled = true
            // Scripts loaded from file URLs are kept from reaching content of any origin.
            allowUniversalAccessFromFileURLs = false
        }
        /**
         * The chrome client receives the JsWebView itself, so WebView callbacks are routed back to
         * the same engine object that the other controllers hold.
         */
        it.webview.webChromeClient = JsWebChromeClient(it)
    },
    errorCaptureController: ClientErrorControllerIf = ClientErrorController(
        jsEngine = jsEngine,
        queryParams = platformData,
        networkController = networkController,
        threadAssert = threadAssert,
        scope = scope
    ).also { (jsEngine as JsWebView).analyticsController = it; threadAssert.setClientErrorController(it) },
    powerSaveModeListener: PowerSaveModeListenerApi = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .let { DefaultPowerSaveModeListener(applicationContext, it, scope = scope) },
    cacheController: CacheController = CacheManager(
        appContext = applicationContext,
        networkController = networkController,
        clientErrorController = errorCaptureController,
        scope = scope,
        assert = threadAssert
    ),
    preloadedVastData: AdCacheParameterCollector = AdCacheCollector(cacheController),
    initializationController: InitializationController = InitializationControllerImpl(
        jsEngine,
        platformData,
        errorCaptureController,
        applicationContext,
        scope = scope,
        threadAssert = threadAssert
    ),
    mraidController: MraidController = MraidController(
        context = applicationContext,
        clientErrorController = errorCaptureController,
        parameterCollector = CompositeParameterCollector(platformData),
        threadAssert = threadAssert,
        powerSaveModeListener = powerSaveModeListener,
    ),
    preferenceController: Releasable = SharedDataController(
        applicationContext,
        jsEngine,
        scope,
        threadAssert,
    ),
    consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN,
    consentController: ConsentControllerIf = ConsentController(jsEngine, consentStatus, scope),
    storageHelper: CoreJsStore = CoreJsLoader(applicationContext),
    localStorageController: LocalStorage = LocalStorage(applicationContext, jsEngine),
    preloadedMraidData: MraidPreloadParameterCollector = MraidPreloadParameterCollector(mraidController),
    eventController: TrackingEventController = TrackingEventSink(
        jsEngine = jsEngine,
        distributorId = distributorId,
        userId = userId,
        baseParameters = platformData,
        clientErrorController = errorCaptureController,
        networkController = networkController,
        threadAssert = threadAssert
    ),
    placementController: PlacementBridgeApi = PlacementController(
        jsEngine = jsEngine,
        queryParams = CompositeParameterCollector(
            platformData,
            preloadedVastData,
            preloadedMraidData
        )
    ),
    parameterController: ParameterController = ParameterControllerImpl(
        jsEngine,
        platformData,
        preloadedVastData,
        preloadedMraidData,
        preloadedVastData,
        powerSaveModeListener,
        scope,
    ),
    imageCacheManager: ImageCacheManager = ImageCache(context = applicationContext, networkController = networkController),
    preloadController: VastPreloadController = VastPreloadController(
        jsEngine = jsEngine,
        clientErrorController = errorCaptureController,
        cacheController = cacheController,
        mraidController = mraidController,
        imageCacheManager = imageCacheManager,
        applicationContext = applicationContext,
        coroutineScope = scope
    ),
    updateController: RollbackHandler = RollbackController(networkController, storageHelper, errorCaptureController),
    adSession: OmSession? = null,
    storePictureManager: PictureSource = EvaluationRunner.createStorePictureManager(
        networkController,
        applicationContext
    )
) : ControllerApi {
    // The constructor parameters are plain parameters, not properties, so each instance that
    // ControllerApi needs is stored again here. The overrides expose the same objects, possibly
    // defaults, that were wired into the other defaults. preloadedMraidData is used only while
    // wiring the placement and parameter controllers, and is not published.
    override val context = applicationContext
    override val distributorId = distributorId
    override val userId = userId
    override val scope = scope
    override val threadAssert = threadAssert
    override val networkController = networkController
    override val platformData = platformData
    override val jsEngine = jsEngine
    // The error controller is published under the interface's name, clientErrorController,
    // although the constructor calls it errorCaptureController.
    override val clientErrorController = errorCaptureController
    override val powerSaveModeListener = powerSaveModeListener
    override val cacheController = cacheController
    override val preloadedVastData = preloadedVastData
    override val initializationController = initializationController
    override val mraidController = mraidController
    override val preferenceController = preferenceController
    // This is the value the consent controller was built with, not a live reading of its state.
    override val consentStatus = consentStatus
    override val consentController = consentController
    override val storageHelper = storageHelper
    override val eventController = eventController
    override val placementController = placementController
    override val imageCacheManager = imageCacheManager
    override val preloadController = preloadController
    override val updateController = updateController
    // This is the only mutable property; it stays null unless a session is passed in or assigned
    // later.
    override var adSession = adSession
    override val storePictureManager = storePictureManager

    // Each call builds a new AdSessionViewImpl around a fresh AdSessionParams. catalogFrameParams
    // is passed through as the session's baseUrl. The ad tracker mixes sources: this module's
    // jsEngine and userId, the distributorId of the passed applicationModule, and the offer's
    // type. So passing a module other than this one gives the session that module's services but a
    // tracker built partly from this one.
    override fun createAdSession(
        applicationModule: ControllerApi,
        ad: Offer,
        activityResultListener: ActivityResultListener,
        appToken: String?,
        sessionId: Long,
        catalogFrameParams: String,
        trampolineChannel: ReceiveChannel<TrampolineMessage>,
        adProgressTracking: AdProgressTracking
    ): AdSessionView = AdSessionViewImpl(
        AdSessionParams(
            draraTixModule = applicationModule,
            ad = ad,
            activityResultListener = activityResultListener,
            appToken = appToken,
            sessionId = sessionId,
            baseUrl = catalogFrameParams,
            trampolineChannel = trampolineChannel,
            adTracker = EvaluationRunner.createAdTracker(
                jsEngine,
                applicationModule.distributorId,
                userId,
                ad.type
            )
        )
    )

    // Builds a new ActivityView on each call; nothing from this module is used besides the two
    // arguments.
    override fun createActivityView(
        activityResultListener: ActivityResultListener,
        uiComponents: UiComponents
    ): ActivityViewHolder = ActivityView(activityResultListener, uiComponents)

    // Every collaborator comes from the caller's arguments, not from this module's properties, so
    // callers decide which image cache and parameter collectors the viewer gets. The arguments
    // reach AdViewer in the same order as they are declared here.
    override fun createAdViewer(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheManager,
        platformData: DeviceParameterCollector,
        preloadedVastData: AdCacheParameterCollector,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): AdViewerHolder = AdViewer(
        activityResultListener,
        imageCacheManager,
        platformData,
        preloadedVastData,
        uiComponents,
        requiredInformation
    )
}
