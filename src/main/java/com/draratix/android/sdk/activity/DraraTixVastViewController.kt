/*
 * Plays a VAST ad's cached video and reports its progress to VAST tracking, open measurement video
 * events and the ad tracker, then swaps to a thank-you web page. onCreate builds the player, an
 * optional skip control and the listeners, then sends LoadVideo over the event channel to the
 * VideoPlayerController. The prepared listener starts playback and launches a ProgressPoller.
 * Remaining-time callbacks from the player view drive the countdown, the skip control, quartiles
 * and per-second progress. Completion and skip both lead to showThankYou, which runs only once,
 * while the lifecycle callbacks pause, resume and release the player.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.VideoView
import app.ad.schema.BasicOffer
import app.ad.schema.ViewingSession
import app.ad.vast.tracking.VastAd
import app.bitmap.cache.UrlResolver
import app.cache.journal.DiskCacheHelperImpl
import app.tracking.ProgressTracker
import app.tracking.VastTrackingDispatcher
import app.vast.actions.AdSessionView
import app.vast.actions.GuardedWebView
import app.vast.actions.ThankYouTimeoutCheck
import app.vast.actions.VastCloseTask
import app.vast.actions.VideoErrorListener
import app.video.ProgressPoller
import app.video.VideoPlayerController
import app.video.VideoPlayerView
import app.video.ViewStateEvent
import app.video.controls.SkipControlView
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Plays a cached VAST video with its control bar and skip control, then shows the thank-you page. */
@OptIn(ExperimentalCoroutinesApi::class)
class DraraTixVastViewController internal constructor(activity: Activity, session: AdSessionView) :
    DraraTixBaseViewController(activity, session), SkipControlView.SkipControlListener {

    internal val cacheController get() = module.cacheController
    /**
     * Fetched or created by ad id when the controller is built; its JSON is parsed twice below,
     * once as VAST and once as a viewing session.
     */
    val vastAd = cacheController.getOrCreateAdCacheEntity(adId)
    private val cachedState = vastAd.toJSONString()
    /**
     * When parsing yields null, tracking is null too, so every tracking?. call below does nothing
     * and no skip control is added.
     */
    private val vast: VastAd? = VastAd.parseString(cachedState)
    private val tracking = vast?.let { VastTrackingDispatcher(it, module.networkController, module.threadAssert) }
    internal val playerView = VideoPlayerView(activity, params.ad.isShowCloseButton)
    val playbackController: VideoView get() = playerView.videoView
    /**
     * Unlimited capacity, so trySend from click and progress callbacks never fails for lack of
     * room.
     */
    private val events = Channel<ViewStateEvent>(Channel.UNLIMITED)
    internal lateinit var player: VideoPlayerController
    var skipControl: SkipControlView? = null
        private set
    private val thankYou = GuardedWebView(activity, params.ad.userAgent)
    private var pollJob: Job? = null
    /**
     * Position in ms at the previous remaining-time callback; gives the skip control its delta and
     * detects a new whole second.
     */
    private var lastPosition = 0
    override val viewing = ViewingSession.parseSession(cachedState)
    private val progressTracker =
        ProgressTracker(module.eventController, viewing.probability, viewing.token, viewing.viewingId, module.threadAssert)
    private val om get() = module.adSession?.videoEvents
    /**
     * How many quartile events have gone out, from 0 to 3; completion is reported separately.
     */
    private var quartile = 0
    private var paused = false
    /**
     * Set on the first start only, so impression, creative view and STARTED go out once even if
     * the prepared listener fires again.
     */
    private var started = false

    override fun onCreate() {
        super.onCreate()
        root.setBackgroundColor(Color.BLACK)
        root.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Only a skippable VAST gets a skip control, pinned to the top end corner; the skip offset
        // is truncated to Int.
        vast?.takeIf { it.isSkippable() }?.let {
            skipControl = SkipControlView(activity, it.linear.skipOffset.toInt(), module.threadAssert).apply {
                setSkipControllerListener(this@DraraTixVastViewController)
                setOnClickListener { skip() }
                root.addView(this, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
            }
        }
        // An empty viewing id means no progress tracking is started.
        if (viewing.viewingId.isNotEmpty()) launch { adTracker().startAdProgressTracking(viewing.viewingId) }
        vast?.takeIf { it.getOmidVerifications().isNotEmpty() }?.let { module.adSession?.startAdSession(playerView, it, adId) }
        playerView.progressListener = VideoPlayerView.TimeRemainingListener { onTimeRemaining(it) }
        playerView.controls.setCloseButtonOnClickListener { launch { VastCloseTask(this@DraraTixVastViewController).run() } }
        playbackController.setOnClickListener { events.trySend(ViewStateEvent.ToggleControls) }
        val onVideoError = VideoErrorListener(this)
        // VAST failure tracking is sent before the shared error listener runs.
        playbackController.setOnErrorListener { mp, what, extra -> tracking?.onAdFailed(); onVideoError.onError(mp, what, extra) }
        playbackController.setOnPreparedListener { startPlayback() }
        // VAST tracking, open measurement and the server hear of completion in that order, then
        // the thank-you page is shown.
        playbackController.setOnCompletionListener {
            tracking?.onComplete()
            om?.notifyComplete()
            onAdCompleted()
            showThankYou()
        }
        // With no cached asset URL there is nothing to play, so the ad closes and onCreate returns
        // before player is assigned.
        val assetUrl = vastAd.mediaAssetURL ?: return run {
            DraraTixLog.e("No cached video for ad $adId")
            closeAd()
        }
        // The file name is the asset key plus ".0", inside the disk cache's directory.
        val file = File(DiskCacheHelperImpl.getCacheDirectory(activity), UrlResolver.assetKey(assetUrl) + ".0")
        player = VideoPlayerController(playerView, file.path, events, this)
        // Loading is requested through the same channel the player was given.
        events.trySend(ViewStateEvent.LoadVideo)
    }

    private fun startPlayback() {
        playbackController.start()
        tracking?.onStart()
        om?.notifyStart()
        if (!started) {
            started = true
            tracking?.onImpression()
            tracking?.onCreativeView()
            launch { adTracker().updateAdProgressState(AdProgressState.STARTED) }
        }
        // Launched in this controller's scope, so the base onDestroy's cancel stops it as well.
        pollJob = launch { ProgressPoller(player).pollProgress(this) }
    }

    private fun onTimeRemaining(remainingMs: Int) {
        val position = playbackController.currentPosition
        // Rounds up to whole seconds: 1 ms and 1000 ms both show 00:01, and 1001 ms shows 00:02.
        playerView.controls.setCountdownSeconds((remainingMs + 999) / 1000)
        skipControl?.updateProgress(position, position - lastPosition)
        events.trySend(ViewStateEvent.ProgressChanged(position))
        val duration = playbackController.duration
        // Sends each crossed quartile once and catches up when a callback jumps past several. With
        // duration 20000 and position 10500, 42000 is at least 20000 and 40000 but below 60000, so
        // quartile goes 0 to 1 to 2 and sends first quartile, then midpoint. Long math avoids Int
        // overflow, and a duration of 0 or less sends nothing.
        while (duration > 0 && quartile < 3 && position * 4L >= duration * (quartile + 1L)) when (++quartile) {
            1 -> { tracking?.onFirstQuartile(); om?.notifyFirstQuartile() }
            2 -> { tracking?.onMidpoint(); om?.notifyMidpoint() }
            else -> { tracking?.onThirdQuartile(); om?.notifyThirdQuartile() }
        }
        // Reports once per whole second crossed, in seconds: moving from 2999 ms to 3001 ms
        // reports 3.
        if (position / 1000 != lastPosition / 1000) (position / 1000L).let { tracking?.onProgress(it); progressTracker.onProgress(it) }
        lastPosition = position
    }

    fun skip() {
        tracking?.onSkip()
        om?.notifySkipped()
        // false stops playback without sending a close request or close tracking.
        stopVideo(false)
        showThankYou()
    }

    /** Stops playback; [close] also releases the player and closes the screen. */
    fun stopVideo(close: Boolean) {
        pollJob?.cancel()
        if (close) {
            tracking?.onClose()
            events.trySend(ViewStateEvent.CloseRequest)
        } else {
            playbackController.stopPlayback()
        }
    }

    fun thankYouView() = thankYou

    private fun showThankYou() {
        // Returns when the page is already attached, so completion after a skip doesn't add it
        // twice.
        if (thankYou.parent != null) return
        pollJob?.cancel()
        playerView.visibility = View.GONE
        skipControl?.applyVisibility(View.GONE)
        // Index 0 puts the page beneath the hidden player, the skip control and any popup added
        // later.
        root.addView(thankYou, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        thankYou.loadUrl((params.ad as? BasicOffer)?.catalogFrameUrl ?: params.baseUrl)
        // Runs the thank-you timeout check with this coroutine as its scope.
        launch { with(ThankYouTimeoutCheck(this@DraraTixVastViewController)) { this@launch.invoke() } }
    }

    fun setCloseButtonEnabled(enabled: Boolean) = playerView.controls.setCloseButtonShown(enabled)

    fun closeAd() {
        launch { closeWithAction(AdClosedAction.UNKNOWN) }
    }

    fun dismissAd() = finishAd()

    override fun onBack() {
        // Back is ignored while the video plays and closes the ad only once the thank-you page is
        // attached.
        if (thankYou.parent != null) closeAd()
    }

    override fun onPause() {
        super.onPause()
        // paused is set only when the video was actually playing, so onResume restarts only what
        // onPause stopped.
        if (!playbackController.isPlaying) return
        playbackController.pause()
        paused = true
        tracking?.onAdPaused()
        om?.notifyPause()
    }

    override fun onResume() {
        if (!paused) return
        paused = false
        playbackController.start()
        om?.notifyResume()
    }

    override fun onDestroy() {
        // Ends the measurement session and releases the player before the base class cancels the
        // scope and reports the finish.
        module.adSession?.endAdSession()
        playerView.release()
        super.onDestroy()
    }

    override fun onSkipOffsetReached() = DraraTixLog.d("skip offset reached")

    override fun onSkipControllerShown() = DraraTixLog.d("skip control shown")

    override fun onSkipControllerHidden() = DraraTixLog.d("skip control hidden")
}
