/*
 * Records that the ad closed through the error dialog's OK button, then finishes the ad.
 */
package app.vast.actions

import com.draratix.android.sdk.analytics.AdClosedAction

class ErrorDialogOkAction(private val owner: ErrorDialogHolder) {
    suspend operator fun invoke() {
        owner.controller.adTracker().updateAdClosedAction(AdClosedAction.ERROR_DIALOG_OK)
        owner.controller.finishAd()
    }
}
