package app.corejs

import android.annotation.TargetApi
import android.content.Context
import android.os.Build.VERSION_CODES
import app.ad.om.OmSessionController
import app.ad.parameters.CompositeParameterCollector
import app.cache.journal.CacheController
import app.presentation.PresentationController
import app.presentation.PresentationControllerImpl
import app.presentation.SdkDelegator
import app.presentation.tracking.TrackingEventController
import app.rollback.RollbackResult
import app.storage.Releasable
import app.upgrade.PresentationDelegator
import app.upgrade.UpgradeResult
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.json.JSONException
import placement.js.PlacementImpl

/**
 * SdkController acts as middleman between the portable PresentationControllerImpl and the public
 * facing SDK API.  Its main responsibilities are to handle upgrades, initialization, and teardown
 * of the SDK.
 */
@ExperimentalCoroutinesApi
internal class SdkController(
    context: Context,
    distributorId: String,
    userId: String,
    consentStatus: ConsentStatus,
    internal val applicationModule: ControllerApi = ApplicationModule(
        context.applicationContext,
        distributorId,
        userId,
        consentStatus = consentStatus
    )
) : ControllerApi by applicationModule, PresentationDelegator, PlacementImpl.PlacementDelegator, SdkDelegator, CoroutineScope by applicationModule.scope {

    /**
     * InitResult holds the outcome of initialization and upgrades.  Success carries the
     * controller returned by a rollback or migration request, Pending means the placements
     * were loaded, and Failure means the initialization failed.
     */
    internal sealed class InitResult {
        class Success(val draraTixController: SdkController) : InitResult()
        object Pending : InitResult()
        object Failure : InitResult()
    }

    private var state = DraraTixState.NOT_INITIALIZED

    private lateinit var presentationController: PresentationController

    private lateinit var coreJS: String

    /**
     * Detach and clean up resources. In most cases, it is appropriate to use SdkController.shutdown()
     */
    internal fun closeStorage() {
        applicationModule.jsEngine.close()
    }

    /**
     * Detach and clean up resources.
     */
    internal suspend fun shutdown() {
        withContext(Dispatchers.IO) {
            cacheController.cancelDownloads(null)
            cacheController.close()
        }

        preferenceController.release()
        (powerSaveModeListener as Releasable).release()
        closeStorage()
        scope.cancel()
    }

    /**
     * Retrieve a [Placement] object to be used to
     * interact with the loaded advertisement.
     */
    override fun getPlacement(placementName: String): Placement {
        if (state != DraraTixState.INITIALIZATION_COMPLETE) {
            DraraTixLog.w("DraraTix is not initialized.  Please call " +
                    "DraraTix.initialize and wait for DraraTixInitializationListener." +
                    "setInitializationComplete to proceed")
        }
        return placementController.getPlacement(placementName)
    }

    /**
     * Do an upgrade, returning the result after any work that needs to be done.
     * If the upgrade requires getting consent, the consent will be requested and
     * then the result will be returned.
     *
     * @return An InitResult detailing the success of the initialization.
     */
    private suspend fun upgrade(): InitResult {
        val result = initializationController.performUpgrade(
            this,
            CompositeParameterCollector(platformData, preloadedVastData)
        )
        return when (result) {
            is UpgradeResult.Migrate -> migrateVersion(result.url, result.timeout)
            is UpgradeResult.Rollback -> rollback()
            is UpgradeResult.Placements -> {
                loadPlacements(result.placementJson)
                InitResult.Pending
            }
            is UpgradeResult.Failure ->
                InitResult.Failure
        }
    }

    /**
     * Do an upgrade after a new coreJS was supplied.  A migration or rollback requested
     * during this upgrade is treated as a failure.
     *
     * @return An InitResult detailing the success of the initialization.
     */
    private suspend fun handleUpgradeResult(): InitResult {
        val result = initializationController.performUpgrade(
            this,
            CompositeParameterCollector(platformData, preloadedVastData)
        )
        return when (result) {
            is UpgradeResult.Migrate -> {
                DraraTixLog.e("Upgrade called during upgrade.")
                InitResult.Failure
            }
            is UpgradeResult.Rollback -> {
                DraraTixLog.e("Rollback called during upgrade.")
                InitResult.Failure
            }
            is UpgradeResult.Placements -> {
                loadPlacements(result.placementJson)
                InitResult.Pending
            }
            is UpgradeResult.Failure -> {
                DraraTixLog.e("Initialization failed during upgrade.")
                InitResult.Failure
            }
        }
    }

    /** Set the duration update endpoint */
    override fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        eventController.setDurationUpdateEndpoint(durationUpdateEndpoint)
    }

    /** Set the sharing endpoint */
    override fun setSharingEndpoint(sharingEndpoint: String) {
        eventController.setSharingEndpoint(sharingEndpoint)
    }

    /** Set the completion endpoint */
    override fun setCompletionEndpoint(completionEndpoint: String) {
        eventController.setCompletionEndpoint(completionEndpoint)
    }

    /**
     * Roll back to the bundled core script and report the new controller, or a failure.
     *
     * @Return An InitResult detailing the result of the rollback.
     */
    private suspend fun rollback(): InitResult {
        return when (val result = updateController.handleRollbackMessage(this, consentStatus)) {
            is RollbackResult.RollbackPending -> InitResult.Success(result.controller)
            else -> InitResult.Failure
        }
    }

    /**
     * Initialize the SDK.  If newCoreJs is not null, it is loaded as the core JavaScript and saved
     * to disk afterwards.  If it is null, then the stored or packaged core JavaScript is read.
     *
     * @param newCoreJs The coreJS to be loaded into the JS engine.
     * @Return An InitResult detailing the results of any steps.
     */
    @TargetApi(VERSION_CODES.KITKAT)
    internal suspend fun initializeCore(newCoreJs: String? = null): InitResult {
        setState(DraraTixState.INITIALIZING)

        presentationController = PresentationControllerImpl(
            applicationModule,
            userId,
            clientErrorController,
            context,
            jsEngine,
            this,
            platformData,
            powerSaveModeListener,
            threadAssert,
            scope
        )

        (storageHelper as CoreJsLoader).updateSdkBuildVersion()

        try {
            coreJS = newCoreJs ?: (storageHelper as CoreJsLoader).readCoreJs()
        } catch (e: FileNotFoundException) {
            DraraTixLog.e("Failed to find file exception: ${e.localizedMessage}")
            setState(DraraTixState.INITIALIZATION_FAILED)
            return InitResult.Failure
        }

        val loadJsResult = (jsEngine as JsStorage).loadSharedJs(coreJS)
        if (!loadJsResult) {
            DraraTixLog.e("There was a failure loading the shared JS")
            setState(DraraTixState.INITIALIZATION_FAILED)
            return InitResult.Failure
        }

        DraraTixLog.d("Shared JS successfully loaded")

        platformData.fetchGaid(context)
        runStartupTasks()
        consentController.init()
        preloadController.initPreloadController()

        // If there is a new coreJS, we need to do an upgrade
        val result = if (newCoreJs == null) {
            upgrade()
        } else {
            handleUpgradeResult()
        }

        when {
            result is InitResult.Failure -> setState(DraraTixState.INITIALIZATION_FAILED)
            else -> {
                setState(DraraTixState.INITIALIZATION_COMPLETE)
                // If there is an updated coreJS string, save it to disk.
                if (newCoreJs != null) {
                    DraraTixLog.d("writeCoreJSToFile")
                    if (!(storageHelper as CoreJsLoader).writeCoreJs(newCoreJs)) {
                        DraraTixLog.e("There was a failure storing the core to disk")
                        setState(DraraTixState.INITIALIZATION_FAILED)
                        return InitResult.Failure
                    }
                    DraraTixLog.d("Successfully save update.")
                }
            }
        }

        // If we successfully loaded the CoreJS, but an error occurred while loading, return failure.
        if ((jsEngine as JsStorage).hasError) {
            DraraTixLog.e("Uncaught errors detected while initializing.  Returning failure.")
            setState(DraraTixState.INITIALIZATION_FAILED)
            return InitResult.Failure
        }

        return result
    }

    /**
     * Parse the placements JSON and refresh the presentation controller.
     */
    fun loadPlacements(placementJson: String) {
        try {
            placementController.updatePlacements(placementJson, this)
        } catch (e: JSONException) {
            DraraTixLog.e("Exception parsing placements")
        }

        presentationController.refresh()
    }

    /**
     * Load the placement specified with placementName.
     */
    override fun loadPlacement(placementName: String) {
        placementController.loadAd(placementName)
    }

    /**
     * Fire off a request to the appropriate controllers to initialize Open Measurement
     * @param omSdkUrl The server endpoint
     * @param omPartnerName The Open Measurement partner name
     * @param omApiVersion The version of omsdk.
     */
    override fun initializeOm(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        threadAssert.runningOnMainThread()

        adSession = OmSessionController.create(
            context,
            omPartnerName,
            omApiVersion,
            omSdkUrl,
            networkController,
            threadAssert
        )
    }

    /**
     * Attempt to migrate to a new version of the SDK.  If that fails, ask the current core
     * for placements, but if that fails, return a failure.
     *
     * @param url The URL of the core script to be migrated to.
     * @param timeout Seconds allowed for fetching and loading it.
     */
    private suspend fun migrateVersion(url: String, timeout: Long): InitResult {
        val result = updateController.loadWithTimeout(
            url,
            this,
            consentStatus,
            timeout
        )

        return if (result is RollbackResult.RollbackPending) {
            InitResult.Success(result.controller)
        } else {
            val upgradeResult = initializationController.fallbackUpgrade("Could not go to the new version")
            if (upgradeResult is UpgradeResult.Placements) {
                loadPlacements(upgradeResult.placementJson)
                InitResult.Pending
            } else {
                InitResult.Failure
            }
        }
    }

    override fun showPlacement(placementName: String) {
        presentationController.present(getPlacement(placementName) as PlacementImpl)
    }

    /**
     * Save the distributor id and user id so we can check if they change.
     */
    private suspend fun saveIdentity(distributorId: String, userId: String) = withContext(Dispatchers.IO) {
        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREFS_DISTRIBUTOR_ID, distributorId)
            .putString(PREFS_USER_ID, userId)
            .apply()
    }

    /**
     * Check if the vastCacheVersion has been updated and if so, clear the vast cache.
     */
    private suspend fun updateVastCacheVersion() = withContext(Dispatchers.IO) {
        val sharedPrefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val savedVastCacheVersion = sharedPrefs.getInt(PREFS_VAST_CACHE_VERSION, 0)
        DraraTixLog.d("Saved DRARATIX_VAST_CACHE_VERSION: $savedVastCacheVersion")
        DraraTixLog.d("Current DRARATIX_VAST_CACHE_VERSION: 3")
        if (savedVastCacheVersion != 3) {
            cacheController.clearCache()
            sharedPrefs.edit()
                .putInt(
                    PREFS_VAST_CACHE_VERSION,
                    3
                )
                .apply()
        }
    }

    /**
     * Clear the cache and store the new ids if the distributor id or user id changed.
     */
    private suspend fun updateIdentity(distributorId: String, userId: String) = withContext(Dispatchers.IO) {
        val sharedPrefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
        val currentDistributorId = sharedPrefs.getString(PREFS_DISTRIBUTOR_ID, null)
        val currentUserId = sharedPrefs.getString(PREFS_USER_ID, null)
        if (distributorId != currentDistributorId || userId != currentUserId) {
            DraraTixLog.d("Clearing cache because distributor id or user id was changed.")
            cacheController.clearCache()
            sharedPrefs.edit()
                .putString(PREFS_DISTRIBUTOR_ID, distributorId)
                .putString(PREFS_USER_ID, userId)
                .apply()
        }
    }

    private fun setState(newState: DraraTixState) {
        DraraTixLog.d("Initialization Status transitioning from $state to $newState")
        state = newState
    }

    /**
     * Load the cache journal, then check the stored identity and vast cache version.
     */
    private suspend fun runStartupTasks() = withContext(Dispatchers.Main) {
        cacheController.loadCacheJournal()
        updateIdentity(distributorId, userId)

        updateVastCacheVersion()

        saveIdentity(distributorId, userId)
    }

    companion object {
        private const val PREFS_FILE_NAME = "draratix_prefs_internal"
        private const val PREFS_DISTRIBUTOR_ID = "distributor_id"
        private const val PREFS_USER_ID = "user_id"

        private const val PREFS_VAST_CACHE_VERSION = "vast_cache_version"

        /** The old placement objects (held by the app) take the place of the new ones of the same name. */
        fun transferState(newDraraTixController: SdkController, oldDraraTixController: SdkController) {
            val fresh = newDraraTixController.placementController.placements as MutableSet<PlacementImpl>
            oldDraraTixController.placementController.placements.forEach { old ->
                fresh.firstOrNull { it.name == old.name }?.let {
                    old.placementType = it.placementType
                    fresh.remove(it)
                }
            }
            migratePlacements(newDraraTixController, oldDraraTixController)
        }

        fun migratePlacements(newDraraTixController: SdkController, oldDraraTixController: SdkController) {
            oldDraraTixController.placementController.placements.forEach {
                it.setController(newDraraTixController)
                (newDraraTixController.placementController.placements as MutableSet<PlacementImpl>).add(it)
            }
        }
    }
}
