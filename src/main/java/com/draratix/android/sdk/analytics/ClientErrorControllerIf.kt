/*
 * Reports client errors with a type, message and severity. The nested interface lists the calls
 * the core script makes to configure error reporting and to capture errors.
 */
package com.draratix.android.sdk.analytics

import app.bitmap.cache.ClientErrorType

interface ClientErrorControllerIf {
    fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int)

    /** The calls the core script makes. */
    interface JsInterface {
        fun setErrorConfiguration(errorReportingEndpoint: String, errorSeverityLevel: Int)
        fun sendClientErrorCapture(validationErrorCollection: String, errorType: String, errorMessage: String, severity: Int)
    }
}
