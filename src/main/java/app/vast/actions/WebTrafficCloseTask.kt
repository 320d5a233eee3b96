/*
 * Ends the visit through stopVisit(true), then closes the controller with the UNKNOWN closed
 * action.
 */
package app.vast.actions

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.analytics.AdClosedAction

class WebTrafficCloseTask(private val webTrafficController: DraraTixWebTrafficViewController) {
    suspend fun run() {
        webTrafficController.stopVisit(true)
        webTrafficController.closeWithAction(AdClosedAction.UNKNOWN)
    }
}
