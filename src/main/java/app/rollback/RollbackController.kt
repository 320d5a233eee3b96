/*
 * Rebuilds the SDK controller when a rollback is requested, either from JavaScript fetched over
 * the network or, after deleting the stored core JS, with no file. Each path builds a fresh
 * SdkController from the current controller's application module and the given consent status,
 * then calls initializeCore. When that reports Pending, state is passed between the two
 * controllers with transferState and the new controller is returned in RollbackPending. Any other
 * result closes the new controller's storage and returns RollbackComplete. loadWithTimeout puts
 * one time limit on the fetch and the rebuild, and turns any exception into RollbackFailed.
 */
package app.rollback

import app.bitmap.cache.ClientErrorType
import app.corejs.CoreJsLoader
import app.corejs.CoreJsStore
import app.corejs.SdkController
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.network.ConnectionConfiguration
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withTimeout

/**
 * Handler for rollback upgrade messages.
 */
@ExperimentalCoroutinesApi
internal class RollbackController(
    private val networkController: NetworkController,
    private val storageHelper: CoreJsStore,
    private val errorCaptureController: ClientErrorControllerIf
) : RollbackHandler {
    /**
     * Uses the downloaded script text as the core file, so only a successful fetch reaches this
     * method from loadWithTimeout.
     */
    suspend fun applyRollbackState(
        file: String,
        sdkController: SdkController,
        consentStatus: ConsentStatus
    ) : RollbackResult {
        val newSdkController = SdkController(
            sdkController.applicationModule.context,
            sdkController.applicationModule.distributorId,
            sdkController.applicationModule.userId,
            consentStatus
        )
        val initResult = newSdkController.initializeCore(file)
        return if (initResult is SdkController.InitResult.Pending) {
            SdkController.transferState(newSdkController, sdkController)
            RollbackResult.RollbackPending(newSdkController)
        } else {
            newSdkController.closeStorage()
            RollbackResult.RollbackComplete
        }
    }

    override suspend fun loadWithTimeout(
        url: String,
        sdkController: SdkController,
        consentStatus: ConsentStatus,
        initTimeout: Long
    ) : RollbackResult {
        return try {
            // initTimeout is in seconds, so 5 becomes 5000 ms. If the limit runs out, withTimeout
            // throws, and the catch below returns RollbackFailed.
            withTimeout(initTimeout * 1000) {
                when (val result = fetchJavascript(url, initTimeout * 1000)) {
                    is JavascriptResult.JavascriptSuccess -> {
                        // Pending passes through unchanged; any other result becomes
                        // RollbackComplete.
                        applyRollbackState(result.value, sdkController, consentStatus).takeIf { it is RollbackResult.RollbackPending } ?: RollbackResult.RollbackComplete
                    }
                    is JavascriptResult.JavascriptFailure -> {
                        // A failed fetch ends as RollbackComplete, not RollbackFailed, so the
                        // existing controller stays in use.
                        RollbackResult.RollbackComplete
                    }
                }
            }
        }
        catch (ex: Exception) {
            RollbackResult.RollbackFailed
        }
    }

    suspend fun fetchJavascript(url: String, initTimeout: Long): JavascriptResult {
        // Receives milliseconds from loadWithTimeout and narrows them to Int for the connection
        // configuration.
        val connectionConfig = ConnectionConfiguration(timeout = initTimeout.toInt())
        // A Success with an unsuccessful response code and any other response type give the same
        // failure message.
        return when (val networkResponse = networkController.getRequest(url, connectionConfig)) {
            is NetworkResponse.Success -> {
                if (networkResponse.isResponseCodeSuccessful()) {
                    JavascriptResult.JavascriptSuccess(networkResponse.value)
                } else {
                    JavascriptResult.JavascriptFailure("Error upgrading javascript with unsuccessful network response.")
                }
            }
            else -> {
                JavascriptResult.JavascriptFailure("Error upgrading javascript with unsuccessful network response.")
            }
        }
    }

    override suspend fun handleRollbackMessage(
        sdkController: SdkController,
        consentStatus: ConsentStatus
    ): RollbackResult {
        DraraTixLog.v("Received SDK Rollback Message.")
        // The cast throws if storageHelper is not a CoreJsLoader. If deletion returns false, a
        // client error is sent and no new controller is built.
        if (!(storageHelper as CoreJsLoader).deleteCoreJs()) {
            errorCaptureController.sendClientError(
                ClientErrorType.HYPRErrorTypeSDKInternalError,
                "Rollback requested against base SDK",
                3
            )
            return RollbackResult.RollbackComplete
        }

        val newSdkController =
            SdkController(
                sdkController.applicationModule.context,
                sdkController.applicationModule.distributorId,
                sdkController.applicationModule.userId,
                consentStatus
            )
        // Passes null instead of a script, unlike applyRollbackState.
        val initResult = newSdkController.initializeCore(null)

        return if (initResult is SdkController.InitResult.Pending) {
            SdkController.transferState(newSdkController, sdkController)
            RollbackResult.RollbackPending(newSdkController)
        } else {
            newSdkController.closeStorage()
            RollbackResult.RollbackComplete
        }
    }
}
