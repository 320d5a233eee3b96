/*
 * Handles a MediaPlayer playback failure for a VAST ad by stopping playback, evicting the failed
 * media asset from the cache, reporting a client error that names the ad id, and dismissing the
 * ad. The cache eviction and the close-button and closed-action updates run in coroutines launched
 * on the controller, so they may finish after onError returns.
 */
package app.vast.actions

import android.media.MediaPlayer
import app.bitmap.cache.ClientErrorType
import com.draratix.android.sdk.activity.DraraTixVastViewController
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.launch

class VideoErrorListener(private val controller: DraraTixVastViewController) : MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        DraraTixLog.e("There was an error trying to play the video.")
        controller.playbackController.stopPlayback()
        // Drop the cached media asset that failed to play
        controller.launch {
            controller.cacheController.markAssetIncomplete(controller.vastAd.mediaAssetURL!!)
            controller.cacheController.removeAsset(controller.vastAd.mediaAssetURL!!)
        }
        controller.errorReporter.sendClientError(
            ClientErrorType.HYPRErrorTypeVastPlayerError,
            StringBuilder()
                .append(
                    "There was an error trying to play the video for ad id: "
                )
                .append(controller.adId).toString(),
            3
        )
        controller.dismissAd()
        controller.launch {
            controller.setCloseButtonEnabled(true)
            controller.updateAdClosedAction(AdClosedAction.UNKNOWN)
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call the
        // completion listener.
        return true
    }
}
