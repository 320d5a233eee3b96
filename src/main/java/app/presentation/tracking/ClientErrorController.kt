package app.presentation.tracking

import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import app.bitmap.cache.ClientErrorType
import app.corejs.JsEngine
import app.corejs.JsWebView
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.DraraTixProperties
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.json.JSONException
import kotlin.coroutines.CoroutineContext

internal class ClientErrorController(
    private var errorReportingEndpoint: String = DraraTixProperties.baseUrl + CLIENT_ERROR_CAPTURES_BASE_PATH,
    private var errorSeverityLevel: Int = 3,
    private val queryParams: ParameterCollectorIf,
    jsEngine: JsEngine,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert,
    scope: CoroutineScope
) : ClientErrorControllerIf, ClientErrorControllerIf.JsInterface, CoroutineScope {

    private val scope = scope + CoroutineName("ClientErrorController")
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    init {
        (jsEngine as JsWebView).addJsInterface(this, "HYPRErrorController")
    }

    /**
     * Sets the error reporting configuration for this client.
     *
     * @param errorReportingEndpoint the endpoint to hit when sending an error report
     * @param errorSeverityLevel the minimum severity level of errors that get reported
     */
    @JavascriptInterface
    override fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int) {
        this.errorSeverityLevel = errorSeverityLevel
        if (URLUtil.isValidUrl(errorReportingEndpoint)) {
            this.errorReportingEndpoint = errorReportingEndpoint
        } else {
            val msg = "Invalid Endpoint: $errorReportingEndpoint"
            launch {
                sendClientError(
                    ClientErrorType.HYPRErrorInvalidEndpoint,
                    msg,
                    4
                )
            }
        }
    }

    /**
     * Sends an error report.
     *
     * @param draraTixErrorType The [ClientErrorType] classification of the reported error
     * @param errorMessage Message describing the error to be reported
     * @param severity The severity of the reported error
     */
    override fun sendClientError(
        draraTixErrorType: ClientErrorType,
        errorMessage: String,
        severity: Int
    ) {
        launch {

            DraraTixLog.d(
                """
            Client Error Capture:
                type: $draraTixErrorType
                message: $errorMessage
                severity: $severity
        """
            )

            if (severity < errorSeverityLevel) {
                return@launch
            }

            try {

                val jsonBody = queryParams.getParameters()
                jsonBody.put("errorMessage", errorMessage)
                jsonBody.put("errorTypeKey", draraTixErrorType.ordinal.toString())
                jsonBody.put("value", DraraTixLog.getLoggedMessages())
                val response = networkController.postRequest(
                    errorReportingEndpoint,
                    jsonBody.toString()
                )

                if (response.isResponseCodeSuccessful) {
                    DraraTixLog.d("Successfully sent client error captures")
                }

            } catch (e: JSONException) {
                threadAssert.shouldNeverBeCalled(e.message)
            }
        }
    }

    /**
     * Potentially sends an error report based on a JS error.
     * For now, we're supporting only validation error data type.
     *
     * @param validationErrorCollection Schema Json
     * @param errorType the error type reported by JS
     * @param errorMessage Message describing the error
     * @param severity The severity of the reported error
     */
    @JavascriptInterface
    override fun sendClientErrorCapture(
        validationErrorCollection: String,
        errorType: String,
        errorMessage: String,
        severity: Int
    ) {
        launch {
            sendClientError(
                ClientErrorType.HYPRErrorTypeJsonValidation,
                errorMessage,
                severity
            )
        }
    }

    companion object {

        private const val CLIENT_ERROR_CAPTURES_BASE_PATH = "/client_error_captures"
    }
}
