/*
 * Loops while the given scope is active, and every 200 ms passes the remaining playback time to
 * the view's progress listener when one is set.
 */
package app.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ProgressPoller(private val player: VideoPlayerController) {

    /**
     * Reports the remaining playback time every 200ms until the scope is no longer active.
     */
    suspend fun pollProgress(scope: CoroutineScope) {
        while (scope.isActive) {
            // This cast throws if the player's host view is not a VideoPlayerView.
            val playerView = player.videoPlayerView as VideoPlayerView
            playerView.progressListener?.apply {
                val duration = playerView.videoView.duration
                val position = playerView.videoView.currentPosition
                // Example: a duration of 30000 and a position of 12000 give 18000.
                val remaining = duration - position
                updateTimeRemaining(remaining)
            }

            delay(200)
        }
    }
}
