/*
 * Sends ad tracking data by two routes: completion, duration and sharing requests go straight to
 * the network controller as JSON bodies, while web traffic and pixel events are passed to a
 * JavaScript event controller by evaluating script in the JS engine. Each endpoint starts from the
 * configured base URL, and a setter replaces it only when URLUtil accepts the new value; otherwise
 * a client error is sent. The fire-and-forget calls launch coroutines on the main dispatcher in
 * this object's own scope. The constructor registers the instance as a JS interface, so the engine
 * must be a JsWebView.
 */
package app.presentation.tracking

import android.webkit.URLUtil
import app.bitmap.cache.ClientErrorType
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.vast.actions.evaluate
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import java.net.HttpURLConnection
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * This class provides the implementation of the tracking use cases.
 */
internal class TrackingEventSink(
    private val jsEngine: JsEngine,
    private val distributorId: String,
    private val userId: String,
    private val baseParameters: ParameterCollectorIf,
    private val clientErrorController: ClientErrorControllerIf,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert,
) : TrackingEventController, CoroutineScope {

    /**
     * A supervisor job keeps one failed launched request from cancelling the scope or the other
     * requests running in it.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * The cast throws ClassCastException during construction if the engine is any JsEngine other
     * than JsWebView.
     */
    init {
        (jsEngine as JsWebView).addJsInterface(this, "HYPRRequestParamListener")
    }

    /**
     * These endpoints are mutable and are read only when a request is sent, so a setter call
     * changes every later request. Duration and sharing read theirs inside the launched coroutine,
     * so they see the value current when that coroutine runs.
     */
    private var completionEndpoint = DraraTixProperties.baseUrl + "/offer_completion/complete"
    private var sharingEndpoint = DraraTixProperties.baseUrl + "/sharings"
    private var viewingEndpoint = DraraTixProperties.baseUrl + "/viewings"

    override fun setCompletionEndpoint(completionEndpoint: String) {
        if (URLUtil.isValidUrl(completionEndpoint)) {
            this.completionEndpoint = completionEndpoint
        } else {
            reportInvalidEndpoint(completionEndpoint)
        }
    }

    /**
     * Merges the base parameters with the four request keys and posts them as JSON. Any successful
     * response code gives Success. A 202 also succeeds but is first reported as a client error.
     * Every other outcome becomes a Failure.
     */
    override suspend fun sendCompletionRequest(
        uid: String,
        rewardToken: String,
        token: String,
        viewingId: String
    ): CompletionResult {
        // The code stays 0 unless a NetworkResponse.Failure supplies one, for example on a thrown
        // exception or a Success whose code is not successful.
        var errorCode = 0
        var errorMessage = "Error sending completion request"
        try {
            val params = baseParameters.getParameters().apply {
                put("uid", uid)
                put("reward_token", rewardToken)
                put("token", token)
                put("viewing_id", viewingId)
            }
            val jsonParameters = params.toString()

            val response = networkController.postRequest(completionEndpoint, jsonParameters)
            // A Success with an unsuccessful code skips both branches and returns a Failure with
            // the default message and code 0.
            if (response is NetworkResponse.Success) {
                if (response.isResponseCodeSuccessful) {
                    if (response.code == HttpURLConnection.HTTP_ACCEPTED) {
                        clientErrorController.sendClientError(
                            ClientErrorType.HYPRErrorTypePostOfferQuestionsNotSupported,
                            "202 response from offer completion request.",
                            5
                        )
                    }
                    return CompletionResult.Success
                }
            } else if (response is NetworkResponse.Failure) {
                errorMessage = "Failed to make http request. response: ${response.errorMessage}"
                errorCode = response.code
            }
        } catch (e: Exception) {
            // This also catches exceptions from building the parameters, not just from the network
            // call.
            errorMessage = "Error sending completion request: ${e.message}"
        }
        // Every failure path is logged at debug level before it returns.
        DraraTixLog.d(errorMessage)
        return CompletionResult.Failure(errorCode, errorMessage)
    }

    /**
     * The duration endpoint is stored in viewingEndpoint. sendDurationUpdate appends "/" and the
     * viewing id to it.
     */
    override fun setDurationUpdateEndpoint(durationUpdateEndpoint: String) {
        if (URLUtil.isValidUrl(durationUpdateEndpoint)) {
            this.viewingEndpoint = durationUpdateEndpoint
        } else {
            reportInvalidEndpoint(durationUpdateEndpoint)
        }
    }

    override fun setSharingEndpoint(sharingEndpoint: String) {
        if (URLUtil.isValidUrl(sharingEndpoint)) {
            this.sharingEndpoint = sharingEndpoint
        } else {
            reportInvalidEndpoint(sharingEndpoint)
        }
    }

    /**
     * Reports an invalid endpoint to clientErrorController.
     *
     * @param endpoint The invalid endpoint.
     */
    fun reportInvalidEndpoint(endpoint: String) {
        // Client errors for invalid endpoints are sent with 4 as the last argument, and the 202
        // completion report uses 5.
        val errorMessage = "Invalid Endpoint: $endpoint"
        clientErrorController.sendClientError(ClientErrorType.HYPRErrorInvalidEndpoint, errorMessage, 4)
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
     */
    private fun String.escapeForJs(): String =
        replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Returns at once. The script runs later on the main dispatcher.
     */
    override fun sendWebTrafficVisitEvent(url: String, viewingId: String) {
        launch {
            // Values pass through escapeForJs so a quote, backslash or line break in them cannot end
            // the single-quoted literal. For example, a'b becomes a\'b.
            jsEngine.evaluate(
                "HYPREventController.sendWebTrafficVisitEvent('${url.escapeForJs()}', '${viewingId.escapeForJs()}')"
            )
        }
    }

    /**
     * The JSON object is turned into text and escaped, so the script receives a quoted string, not
     * an object literal.
     */
    override fun sendWebTrafficTimeSpent(url: String, data: JSONObject) {
        launch {
            jsEngine.evaluate(
                "HYPREventController.sendWebTrafficTimeSpent('${url.escapeForJs()}', '${data.toString().escapeForJs()}')"
            )
        }
    }

    override fun sendPixelTrackingEvents(imageTagsToFire: String) {
        launch {
            jsEngine.evaluate("HYPREventController.sendPixelTrackingEvents('${imageTagsToFire.escapeForJs()}')")
        }
    }

    /**
     * Callers must be on the main thread, which threadAssert checks. The body is built on the
     * spot, then PUT to the viewing endpoint plus the viewing id, for example viewings/abc for id
     * abc.
     */
    override fun sendDurationUpdate(token: String, viewingId: String, duration: String) {
        threadAssert.runningOnMainThread()

        val parameters = JSONObject()

        try {
            parameters.put("duration", duration)
            parameters.put("distributorid", distributorId)
            parameters.put("uid", userId)
            parameters.put("token", token)

            launch {
                networkController.putRequest("$viewingEndpoint/$viewingId", parameters.toString())
            }
        } catch (e: JSONException) {
            // A JSONException goes to shouldNeverBeCalled rather than being logged.
            threadAssert.shouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException is logged as an error, and no request is launched.
            val errorMessage = "Error sending duration updates: ${e.message}"
            DraraTixLog.e(errorMessage)
        }
    }

    /**
     * Unlike sendDurationUpdate, this method does not assert the calling thread. The dismiss and
     * backgrounded flags are sent as JSON booleans.
     */
    override fun sendSharing(
        adSessionId: String,
        viewingId: String,
        dismiss: Boolean,
        backgrounded: Boolean
    ) {
        val parameters = JSONObject()

        try {
            parameters.put("distributorid", distributorId)
            parameters.put("uid", userId)
            parameters.put("adsessionid", adSessionId)
            parameters.put("viewing_id", viewingId)
            parameters.put("dismiss", dismiss)
            parameters.put("backgrounded", backgrounded)

            launch {
                networkController.postRequest(sharingEndpoint, parameters.toString())
            }
        } catch (e: JSONException) {
            threadAssert.shouldNeverBeCalled(e.message)
        } catch (e: IllegalArgumentException) {
            val errorMessage = "Error sending sharing: ${e.message}"
            DraraTixLog.e(errorMessage)
        }
    }
}
