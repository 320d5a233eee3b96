/*
 * Records a native close-button press as the ad's closed action, without finishing the ad itself.
 */
package app.vast.actions

import com.draratix.android.sdk.analytics.AdClosedAction

class NativeCloseAction(private val owner: NativeCloseHolder) {
    suspend operator fun invoke() {
        owner.controller.updateAdClosedAction(AdClosedAction.NATIVE_CLOSE_BUTTON)
    }
}
