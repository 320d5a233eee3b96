/*
 * Declares the contracts that the core script and the ad screens use for tracking requests,
 * progress reports and parameter lookups. sendCompletionRequest suspends and returns its outcome
 * as a CompletionResult, while the other tracking sends return nothing.
 */
package app.presentation.tracking

import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import org.json.JSONObject

/** Tracking requests sent for ads and their endpoints. */
interface TrackingEventController {
    fun setCompletionEndpoint(completionEndpoint: String)
    fun setDurationUpdateEndpoint(durationUpdateEndpoint: String)
    fun setSharingEndpoint(sharingEndpoint: String)
    suspend fun sendCompletionRequest(uid: String, rewardToken: String, token: String, viewingId: String): CompletionResult
    fun sendWebTrafficVisitEvent(url: String, viewingId: String)
    fun sendWebTrafficTimeSpent(url: String, data: JSONObject)
    fun sendPixelTrackingEvents(imageTagsToFire: String)
    fun sendDurationUpdate(token: String, viewingId: String, duration: String)
    fun sendSharing(adSessionId: String, viewingId: String, dismiss: Boolean, backgrounded: Boolean)
}

/**
 * Success is a single object, so test it with is or ==; Failure carries the server's code and
 * message.
 */
sealed class CompletionResult {
    object Success : CompletionResult()
    class Failure(val errorCode: Int, val errorMessage: String) : CompletionResult()
}

/** Tells the core script how an ad presentation progresses. */
interface AdProgressTracking {
    /**
     * The viewing id is given once at the start, and the update calls that follow report state and
     * the close action.
     */
    suspend fun startAdProgressTracking(viewingId: String)
    suspend fun updateAdProgressState(progressState: AdProgressState)
    suspend fun updateAdClosedAction(adClosedAction: AdClosedAction)
}

/** The parameter requests the core script makes. */
interface ParameterController {
    fun getCacheParams(context: String, storeName: String?, callback: String)
    fun getCatalogFrameParams(placementName: String, callback: String)
    fun getErrorParams(errorAsString: String, callback: String)
    /**
     * Answers directly, whereas every other method here takes a callback string.
     */
    fun getIsLowPowerEnabled(): Boolean
    fun getTrackingParams(placement: String, trackingURL: String, callback: String)
}
