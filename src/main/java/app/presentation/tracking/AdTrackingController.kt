/*
 * Forwards ad viewing progress to a script in the JS engine by building calls on the object named
 * by jsName and passing them to the evaluator. startAdProgressTracking must run first, because it
 * stores the viewing id that later progress and close updates need; without that id those updates
 * are dropped. The close action is sent at most once, and progress updates after it are ignored.
 */
package app.presentation.tracking

import app.corejs.JsEngine
import app.vast.actions.JsEvaluator
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog

internal class AdTrackingController(
    private val jsEngine: JsEngine,
    private val distributorId: String,
    private val userId: String,
    private val offerType: String,
    private val jsName: String = "HYPRPresentationController"
) : AdProgressTracking {

    private var viewingId: String? = null

    /**
     * Set by the first close call even when no viewing id exists yet, so an early close still
     * blocks later closes and progress updates.
     */
    private var adClosed = false

    override suspend fun updateAdClosedAction(adClosedAction: AdClosedAction) {
        DraraTixLog.d("updateAdClosedAction - ${adClosedAction.value}")
        if (adClosed) {
            DraraTixLog.e("Ad closed tracking already sent for viewing id: $viewingId")
            return
        }
        adClosed = true

        viewingId?.let {
            JsEvaluator.Evaluation.EvaluationRunner.evaluate(
                jsEngine,
                "$jsName.updateAdClosedAction('${adClosedAction.value}', '$viewingId')"
            )
        }
    }

    override suspend fun updateAdProgressState(progressState: AdProgressState) {
        if (adClosed) {
            DraraTixLog.d("Ad progress state change ($progressState) received after ad finished. Ignoring.")
            return
        }
        viewingId?.let {
            DraraTixLog.d("updateAdProgressState - ${progressState.value}")
            JsEvaluator.Evaluation.EvaluationRunner.evaluate(
                jsEngine,
                "$jsName.updateAdProgressState('${progressState.value}', '$viewingId')"
            )
        } ?: DraraTixLog.d("Ignore updateAdProgressState - ${progressState.value}")
    }

    override suspend fun startAdProgressTracking(viewingId: String) {
        DraraTixLog.d("startAdProgressTracking - $offerType - $viewingId")
        this.viewingId = viewingId
        // The ${','} pieces supply the commas between fields, and trimIndent only strips the
        // shared leading indentation.
        val trackingEventData = """
      { 'viewingID': '$viewingId'${','}
        'distributorID': '$distributorId'${','}
        'userID': '$userId'${", "}
        'offerType':'$offerType' } 
      """.trimIndent()

        // With the default jsName this evaluates, for example,
        // HYPRPresentationController.startAdProgressTracking({ 'viewingID': 'v1', ... }).
        JsEvaluator.Evaluation.EvaluationRunner.evaluate(jsEngine, "$jsName.startAdProgressTracking($trackingEventData)")
    }
}
