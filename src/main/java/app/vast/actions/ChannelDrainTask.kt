/*
 * Suspends, passing every message from the controller's trampoline channel to its handleMessage,
 * until that channel is closed.
 */
package app.vast.actions

import com.draratix.android.sdk.activity.DraraTixWebTrafficViewController

import kotlinx.coroutines.channels.consumeEach

class ChannelDrainTask(private val webTrafficController: DraraTixWebTrafficViewController) {
    suspend fun run() {
        webTrafficController.trampolineChannel.consumeEach {
            webTrafficController.handleMessage(it)
        }
    }
}
