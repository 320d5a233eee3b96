/*
 * Work runs as coroutines in the injected scope, because the JavascriptInterface methods are
 * called on the WebView's bridge thread rather than the main thread. At most one trampoline
 * channel is open at a time: showOffer closes the old one before installing its own, onAdFinished
 * closes and clears it, and send only logs messages when no channel is open. refresh recreates the
 * HYPRPresentationController script object, which present and every later script call address.
 */
package app.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import app.activity.ActivityResultListener
import app.ad.parameters.DeviceParameterCollector
import app.ad.schema.Offer
import app.bitmap.cache.LoadResult
import app.corejs.ControllerApi
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.powersave.PowerSaveModeListenerApi
import app.tracking.TrampolineMessage
import app.vast.actions.EvaluationRunner
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.placement.RewardedPlacementListener
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONObject
import placement.js.PlacementImpl

/**
 * Shows placements: asks the core script (HYPRPresentationController) for the offer to present and,
 * on its answer through DraraTixPresentationListener, opens the ad's screen; later script messages
 * go to that screen through its trampoline channel.
 */
@SuppressLint("AddJavascriptInterface")
internal class PresentationControllerImpl(
    private val applicationModule: ControllerApi,
    private val userId: String,
    private val clientErrorController: ClientErrorControllerIf,
    private val context: Context,
    private val jsEngine: JsEngine,
    private val sdkDelegator: SdkDelegator,
    platformData: DeviceParameterCollector,
    powerSaveModeListener: PowerSaveModeListenerApi,
    private val threadAssert: ThreadAssert,
    scope: CoroutineScope
) : PresentationController, ActivityResultListener, CoroutineScope by scope + CoroutineName("PresentationController") {
    /**
     * Only this object writes it, and null means no ad screen is taking script messages.
     */
    private var trampoline: Channel<TrampolineMessage>? = null

    init {
        (jsEngine as JsWebView).addJsInterface(this, "DraraTixPresentationListener")
    }

    override fun refresh() {
        // Assigning a new object drops whatever state the previous script presenter held.
        launch { jsEngine.evaluateJs("var HYPRPresentationController = new PresentationController();", null) }
    }

    override fun present(placement: PlacementImpl) {
        // JSONObject.quote makes an escaped JS string literal, so a name such as Main becomes
        // "Main" and a quote inside a name cannot break the script.
        launch { jsEngine.evaluateJs("HYPRPresentationController.presentAd(${JSONObject.quote(placement.name)});", null) }
    }

    @JavascriptInterface
    fun showOffer(offerJson: String, appToken: String?, catalogFrameParams: String) {
        // Moves the work off the bridge thread into the scope before any view is created.
        launch {
            // Checks that the scope's dispatcher really is the main thread, since the session's
            // show needs it.
            threadAssert.runningOnMainThread()
            // On a parse failure no screen opens, the current trampoline is left as it is, and the
            // script hears about it through adDisplayError with the quoted message.
            when (val result = Offer.parseOffer(offerJson, false, clientErrorController)) {
                is LoadResult.Success -> {
                    // UNLIMITED lets send's trySend succeed whenever the channel is open, even
                    // before the new screen starts reading it.
                    val channel = Channel<TrampolineMessage>(Channel.UNLIMITED)
                    // Closing the previous channel first means messages reach only the newest
                    // screen.
                    trampoline?.close()
                    trampoline = channel
                    val offer = result.value
                    // Passing this controller as the ActivityResultListener routes the session's
                    // start and finish reports back to onAdStarted and onAdFinished here.
                    applicationModule.createAdSession(
                        applicationModule, offer, this@PresentationControllerImpl, appToken,
                        System.currentTimeMillis(), catalogFrameParams, channel,
                        EvaluationRunner.createAdTracker(jsEngine, applicationModule.distributorId, userId, offer.type)
                    ).show(context)
                }
                is LoadResult.Failure -> jsEngine.evaluateJs("HYPRPresentationController.adDisplayError(${JSONObject.quote(result.message)});", null)
            }
        }
    }

    /**
     * These four relay script commands to the open screen through send without launching a
     * coroutine, so they run on the bridge thread.
     */
    @JavascriptInterface
    fun startWebTraffic(offerJson: String) = send(TrampolineMessage.StartWebTraffic(offerJson))

    @JavascriptInterface
    fun showAlert(alertJson: String) = send(TrampolineMessage.ShowAlert(alertJson))

    @JavascriptInterface
    fun closeAd() = send(TrampolineMessage.Close)

    @JavascriptInterface
    fun dismissAd() = send(TrampolineMessage.Dismiss)

    @JavascriptInterface
    fun adRewarded(placementName: String, rewardName: String, rewardValue: Int) {
        launch {
            // getPlacement must return a PlacementImpl or the cast throws inside the coroutine; a
            // listener that is not a RewardedPlacementListener simply gets no reward call.
            val placement = sdkDelegator.getPlacement(placementName) as PlacementImpl
            (placement.listener as? RewardedPlacementListener)?.onAdRewarded(placement, rewardName, rewardValue)
        }
    }

    private fun send(message: TrampolineMessage) {
        // trySend fails when trampoline is null or closed, and then the message is only logged and
        // lost; for example, closeAd after onAdFinished finds null and logs Close.
        if (trampoline?.trySend(message)?.isSuccess != true) DraraTixLog.d("No ad screen open for $message")
    }

    override fun onAdStarted(adId: String) {
        launch { jsEngine.evaluateJs("HYPRPresentationController.adStarted(${JSONObject.quote(adId)});", null) }
    }

    override fun onAdFinished(adId: String) {
        // Closing before clearing means any later script messages for the finished screen are
        // logged and dropped rather than queued.
        trampoline?.close()
        trampoline = null
        // The script is told only after the local channel is gone.
        launch { jsEngine.evaluateJs("HYPRPresentationController.adFinished(${JSONObject.quote(adId)});", null) }
    }
}
