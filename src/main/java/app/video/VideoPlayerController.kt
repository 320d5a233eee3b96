/*
 * Drives a video player view from a channel of view-state events. The init block launches a
 * coroutine in the injected scope that handles each event in turn: closing, toggling the controls,
 * loading the URL, or recording the last position. Closing cancels that consumer, releases the
 * view and finishes the hosting Activity.
 */
package app.video

import android.app.Activity
import android.view.View
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

@ExperimentalCoroutinesApi
class VideoPlayerController(
    val videoPlayerView: VideoPlayerHost,
    private val videoURL: String,
    private val viewStateEvents: ReceiveChannel<ViewStateEvent>,
    private val scope: CoroutineScope

) : CoroutineScope, VideoPlayerPresenter {

    private var lastPosition = 0
    private var job: Job? = null

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    init {
        // consumeEach cancels the channel when the loop ends, including on cancellation, so no
        // later events are read.
        job = launch {
            viewStateEvents.consumeEach { event ->
                onViewStateEvent(event)
            }
        }
    }

    private fun onViewStateEvent(event: ViewStateEvent) {
        when (event) {
            is ViewStateEvent.CloseRequest -> closeVideo()
            is ViewStateEvent.FinishRequest -> closeVideo()
            is ViewStateEvent.StopRequest -> closeVideo()
            is ViewStateEvent.ProgressChanged -> lastPosition = event.position

            is ViewStateEvent.ToggleControls -> {
                (videoPlayerView as VideoPlayerView).controls.apply {
                    // Controls alternate between VISIBLE and INVISIBLE, and any other state, such
                    // as GONE, becomes VISIBLE.
                    visibility = if (visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                }
            }

            is ViewStateEvent.LoadVideo -> (videoPlayerView as VideoPlayerView).loadVideo(videoURL)
        }
    }

    override fun closeVideo() {
        // Cancellation is cooperative, so when this is called from the consumer itself, the rest
        // of the method still runs.
        job?.cancel()
        (videoPlayerView as VideoPlayerView).release()
        // This cast throws unless the video view's context is an Activity.
        val context = videoPlayerView.videoView.context as Activity
        context.finish()
    }

    /**
     * Stops event handling without releasing the view or finishing the Activity.
     */
    fun cancelJob() {
        job?.cancel()
    }
}
