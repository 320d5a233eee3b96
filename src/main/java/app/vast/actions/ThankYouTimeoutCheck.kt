/*
 * Waits eight seconds, then reports a client error and closes the ad if the thank-you view has not
 * reached full progress.
 */
package app.vast.actions

import app.bitmap.cache.ClientErrorType
import com.draratix.android.sdk.activity.DraraTixVastViewController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ThankYouTimeoutCheck(private val controller: DraraTixVastViewController) {
    suspend operator fun CoroutineScope.invoke() {
        delay(8000L)
        // Guards against the scope having been cancelled by the time the delay returns, so a
        // cancelled check neither reports nor closes.
        if (isActive) {
            if (controller.thankYouView().progress != 100) {
                // still loading when the timeout is up
                controller.errorReporter.sendClientError(
                    ClientErrorType.HYPRErrorExitingAd,
                    "Error loading the thank you page for vast.",
                    2
                )
                controller.closeAd()
            }
        }
    }
}
