/*
 * Declares how a core script is loaded from a URL within a time limit and how a rollback message
 * is handled. Both calls report one of three outcomes through RollbackResult. JavascriptResult
 * wraps one script evaluation as either its returned string or a failure message.
 */
package app.rollback

import app.corejs.SdkController
import com.draratix.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
internal interface RollbackHandler {
    suspend fun loadWithTimeout(url: String, sdkController: SdkController, consentStatus: ConsentStatus, initTimeout: Long): RollbackResult
    suspend fun handleRollbackMessage(sdkController: SdkController, consentStatus: ConsentStatus): RollbackResult
}

/** RollbackPending carries the new controller, which already holds the old one's placements. */
@ExperimentalCoroutinesApi
internal sealed class RollbackResult {
    class RollbackPending(val controller: SdkController) : RollbackResult()
    object RollbackComplete : RollbackResult()
    object RollbackFailed : RollbackResult()
}

internal sealed class JavascriptResult {
    class JavascriptSuccess(val value: String) : JavascriptResult()
    class JavascriptFailure(val message: String) : JavascriptResult()
}
