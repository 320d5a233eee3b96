/*
 * Forwards player callbacks to the media events object it was given, and each forwarding method
 * first asserts the main thread. Start and user interaction call methods on mediaEvents directly.
 * The quartile, complete, pause, resume and skipped callbacks first run a session state check on
 * mediaEvents.a and then hand a fixed event name to mediaEvents.a.e.a. The exceptions each method
 * catches are logged rather than passed back to the player.
 */
package app.ad.om

import app.ad.util.Validation
import app.ad.video.VideoEventListener
import a.c.a.a.a.d.m.a
import a.c.a.a.a.d.m.b
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * 视频的OM事件，须在主线程调用。
 *
 * OM video events. Must be called on the main thread.
 * Playback events are published directly on the ad session held by the media events.
 */
internal class OmVideoEvents(
    private val mediaEvents: b,
    private val initialVolume: Float,
    volume: Float,
    private val threadAssert: ThreadAssert
) : VideoEventListener {

    /**
     * Sent with initialVolume on start; OmSessionController creates this listener with both values
     * at 1f.
     */
    private var volume = volume

    /**
     * Passes the initial and current volume; both IllegalArgumentException and
     * IllegalStateException are logged instead of thrown.
     */
    override fun notifyStart() {
        threadAssert.runningOnMainThread()
        try {
            mediaEvents.a(initialVolume, volume)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyFirstQuartile() {
        threadAssert.runningOnMainThread()
        try {
            // The state check runs before sending, so an IllegalStateException from either the
            // check or the send ends up in the log; an IllegalArgumentException is not caught here
            // and reaches the caller.
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            // The event name string is the only thing that differs between this method and the
            // complete, pause, resume, skipped and other quartile methods.
            mediaEvents.a.e.a("firstQuartile")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyMidpoint() {
        threadAssert.runningOnMainThread()
        try {
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            mediaEvents.a.e.a("midpoint")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyThirdQuartile() {
        threadAssert.runningOnMainThread()
        try {
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            mediaEvents.a.e.a("thirdQuartile")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyComplete() {
        threadAssert.runningOnMainThread()
        try {
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            mediaEvents.a.e.a("complete")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyPause() {
        threadAssert.runningOnMainThread()
        try {
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            // Nothing here tracks whether playback is already paused or resumed, so repeated calls
            // each send another event.
            mediaEvents.a.e.a("pause")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyResume() {
        threadAssert.runningOnMainThread()
        try {
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            mediaEvents.a.e.a("resume")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifySkipped() {
        threadAssert.runningOnMainThread()
        try {
            Validation.Om.Preconditions.checkSessionState(mediaEvents.a)
            mediaEvents.a.e.a("skipped")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyAdUserInteraction() {
        threadAssert.runningOnMainThread()
        try {
            // Unlike the named events, this passes a.CLICK to mediaEvents.a with no state check
            // first, and it catches IllegalArgumentException as well.
            mediaEvents.a(a.CLICK)
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        }
    }

    override fun notifyBufferStart() {
    }

    override fun notifyBufferFinish() {
    }

    override fun notifyClose() {
    }

    override fun notifyPercentageComplete(completionPercentage: Long) {
    }

    override fun notifyLoaded() {
    }

    override fun notifyImpression() {
    }
}
