package com.draratix.android.sdk.utility

/**
 * Server settings. The system property draratix.base_url points the SDK at a server, by default
 * one on this machine.
 */
object DraraTixProperties {
    @JvmStatic
    var baseUrl: String = System.getProperty("draratix.base_url") ?: "http://127.0.0.1:8080"

    /** Progress sampling rate from draratix.sampling_rate; -1 when unset. */
    @JvmStatic
    var samplingRate: Float = System.getProperty("draratix.sampling_rate")?.toFloatOrNull() ?: -1f
}
