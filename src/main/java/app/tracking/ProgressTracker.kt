/*
 * Samples playback progress and forwards some positions to the tracking event controller as
 * duration updates for this viewing token and id. Only onProgress does anything, and it must be
 * called on the main thread; every other listener callback is empty.
 */
package app.tracking

import app.bitmap.cache.AdConfig
import app.events.ViewEventListener
import app.presentation.tracking.TrackingEventController
import com.draratix.android.sdk.assert_.ThreadAssert
import java.util.Random

class ProgressTracker(
    private val eventController: TrackingEventController,
    private val sampleRate: Float,
    private val viewingToken: String,
    private val viewingId: String,
    private val assert: ThreadAssert
    ) : ViewEventListener {
    private val random = Random()

    override fun onProgress(position: Long) {
        // Zero and negative positions are dropped before the thread assertion, so they are never
        // sampled or sent.
        if (position <= 0) return

        assert.runningOnMainThread()
        // Sampled: the configured rate wins, then the given one (-1 if unset), else 20%
        val shouldTrack = if (AdConfig.samplingRate() >= 0) {
            // Example: with a configured rate of 0.1, only draws below 0.1 pass, about one
            // progress call in ten.
            random.nextFloat() < AdConfig.samplingRate()
        } else if (sampleRate != -1f) {
            random.nextFloat() < sampleRate
        } else random.nextFloat() <= 0.2f

        if (shouldTrack) {
            // The position is sent as its decimal string, such as "12000".
            eventController.sendDurationUpdate(viewingToken, viewingId, position.toString())
        }
    }

    override fun onStart() {}

    override fun onAdFailed() {}

    override fun onClose() {}

    override fun onMidpoint() {}

    override fun onComplete() {}

    override fun onAdPrepared() {}

    override fun onImpression() {}

    override fun onAdPaused() {}

    override fun onThirdQuartile() {}

    override fun onSkip() {}

    override fun onNotViewable() {}

    override fun onFirstQuartile() {}

    override fun onViewable() {}

    override fun onCreativeView() {}
}
