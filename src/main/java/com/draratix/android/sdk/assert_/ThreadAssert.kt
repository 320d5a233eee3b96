/*
 * Checks which thread a call runs on and flags code paths that should never run. Each failed check
 * is logged. Once setClientErrorController has been called, it is also sent as an internal SDK
 * error with severity 3; before that, it is only logged.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper
import app.bitmap.cache.ClientErrorType
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog

interface ThreadAssert {
    fun runningOnMainThread()
    fun runningOnBackgroundThread()
    fun shouldNeverBeCalled(message: String?)
    fun setClientErrorController(clientErrorController: ClientErrorControllerIf)
}

/**
 * Logs and reports a call made on the wrong thread or on a path that should never run.
 */
class DefaultThreadAssert : ThreadAssert {
    private var clientErrorController: ClientErrorControllerIf? = null

    /**
     * A thread with no looper is not the main thread, so it passes runningOnBackgroundThread.
     */
    private fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    override fun runningOnMainThread() {
        if (!isMainThread()) report("Expected to run on the main thread, ran on ${Thread.currentThread().name}")
    }

    override fun runningOnBackgroundThread() {
        if (isMainThread()) report("Expected to run on a background thread, ran on the main thread")
    }

    override fun shouldNeverBeCalled(message: String?) {
        report("Unexpected call: $message")
    }

    override fun setClientErrorController(clientErrorController: ClientErrorControllerIf) {
        this.clientErrorController = clientErrorController
    }

    private fun report(message: String) {
        DraraTixLog.e(message)
        clientErrorController?.sendClientError(ClientErrorType.HYPRErrorTypeSDKInternalError, message, 3)
    }
}
