/*
 * Stops playback through stopVideo(true), then closes the controller with the UNKNOWN closed
 * action.
 */
package app.vast.actions

import com.draratix.android.sdk.activity.DraraTixVastViewController
import com.draratix.android.sdk.analytics.AdClosedAction

class VastCloseTask(private val vastController: DraraTixVastViewController) {
    suspend fun run() {
        vastController.stopVideo(true)
        vastController.closeWithAction(AdClosedAction.UNKNOWN)
    }
}
