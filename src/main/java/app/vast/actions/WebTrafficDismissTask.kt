/*
 * Closes the controller with the UNKNOWN closed action, without the stopVisit call that
 * WebTrafficCloseTask makes first.
 */
package app.vast.actions

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController
import com.draratix.android.sdk.analytics.AdClosedAction

class WebTrafficDismissTask(private val webTrafficController: DraraTixWebTrafficViewController) {
    suspend fun run() {
        webTrafficController.closeWithAction(AdClosedAction.UNKNOWN)
    }
}
