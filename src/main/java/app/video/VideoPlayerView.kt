/*
 * Builds the video screen: a VideoView centred and filling the parent, with the control bar added
 * after it so it draws on top along the bottom edge. ViewStateEvent lists the requests sent to a
 * player over its event channel. TimeRemainingListener carries remaining playback time to whoever
 * sets progressListener.
 */
package app.video

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout
import android.widget.VideoView
import app.video.controls.VideoControlBar

/** Where a [VideoPlayerController] plays. */
interface VideoPlayerHost

interface VideoPlayerPresenter {
    fun closeVideo()
}

sealed class ViewStateEvent {
    object CloseRequest : ViewStateEvent()
    object FinishRequest : ViewStateEvent()
    object StopRequest : ViewStateEvent()
    object ToggleControls : ViewStateEvent()
    object LoadVideo : ViewStateEvent()
    class ProgressChanged(val position: Int) : ViewStateEvent()
}

/** A video view with the control bar over its bottom edge. */
internal class VideoPlayerView(context: Context, showCloseButton: Boolean) : RelativeLayout(context), VideoPlayerHost {
    fun interface TimeRemainingListener {
        fun updateTimeRemaining(remainingMs: Int)
    }

    val videoView = VideoView(context)
    val controls = VideoControlBar(context, showCloseButton)
    var progressListener: TimeRemainingListener? = null

    init {
        addView(videoView, LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { addRule(CENTER_IN_PARENT) })
        addView(controls, VideoControlBar.createLayoutParams(context))
    }

    /**
     * setVideoPath only loads the file; something still has to call start, as the VAST controller
     * does when the video is prepared.
     */
    fun loadVideo(url: String) = videoView.setVideoPath(url)

    /**
     * Drops the listener first, then stops playback; the VAST controller calls this from its
     * onDestroy.
     */
    fun release() {
        progressListener = null
        videoView.stopPlayback()
    }
}
