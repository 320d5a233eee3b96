package com.draratix.android.sdk.utility

import android.util.Log
import org.json.JSONArray

/**
 * SDK logger. Keeps the latest messages so error reports can carry them.
 */
object DraraTixLog {
    private const val TAG = "DraraTix"
    private const val MAX_MESSAGES = 50
    private const val MAX_LINE = 4000
    private val messages = ArrayDeque<String>()

    private fun keep(level: String, msg: String?) = synchronized(messages) {
        if (messages.size >= MAX_MESSAGES) messages.removeFirst()
        messages.addLast("$level: $msg")
    }

    @JvmStatic
    fun d(msg: String?) {
        keep("D", msg)
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun v(msg: String?) {
        keep("V", msg)
        Log.v(TAG, msg.toString())
    }

    @JvmStatic
    fun w(msg: String?) {
        keep("W", msg)
        Log.w(TAG, msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, throwable: Throwable? = null) {
        keep("E", if (throwable == null) msg else "$msg $throwable")
        Log.e(TAG, msg.toString(), throwable)
    }

    /** Logs a message of any length in chunks the platform log accepts. */
    @JvmStatic
    fun longDebugLog(tag: String, msg: String) {
        keep("D", msg)
        msg.chunked(MAX_LINE).forEach { Log.d(tag, it) }
    }

    /** The latest messages, oldest first. */
    @JvmStatic
    fun getLoggedMessages(): JSONArray = synchronized(messages) { JSONArray(messages.toList()) }
}
