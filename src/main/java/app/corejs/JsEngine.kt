package app.corejs

import com.draratix.android.sdk.analytics.ClientErrorControllerIf

/** Runs the core script. */
interface JsEngine {
    var analyticsController: ClientErrorControllerIf?

    /** Evaluates [script]; [callback] receives its result as JSON text. */
    suspend fun evaluateJs(script: String, callback: ((String) -> Unit)?)

    fun close()
}

/** Holds the loaded core script. */
interface JsStorage {
    val hasError: Boolean

    /** Loads [script] as the shared core script; false when loading failed. */
    suspend fun loadSharedJs(script: String): Boolean
}

/** Stores the core script on the device. */
interface CoreJsStore

fun interface JsErrorListener {
    fun onError(message: String)
}
