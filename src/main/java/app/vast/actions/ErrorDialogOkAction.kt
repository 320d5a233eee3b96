package app.vast.actions

import app.presentation.tracking.AdTrackingController
import com.draratix.android.sdk.analytics.AdClosedAction

class ErrorDialogOkAction(private val owner: ErrorDialogHolder) {
    suspend operator fun invoke() {
        (owner.controller.adTracker() as AdTrackingController).updateAdClosedAction(AdClosedAction.ERROR_DIALOG_OK)
        owner.controller.finishAd()
    }
}
