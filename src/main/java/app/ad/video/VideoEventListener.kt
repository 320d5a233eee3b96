/*
 * Receives a video ad's playback events for an Open Measurement session. These run from load and
 * impression through quartiles, pauses, buffering and skip to completion and close.
 */
package app.ad.video

/**
 * Video events for an Open Measurement session
 */
interface VideoEventListener {
    fun notifyStart()
    fun notifyFirstQuartile()
    fun notifyMidpoint()
    fun notifyThirdQuartile()
    fun notifyComplete()
    fun notifyPause()
    fun notifyResume()
    fun notifySkipped()
    fun notifyAdUserInteraction()
    fun notifyBufferStart()
    fun notifyBufferFinish()
    fun notifyClose()
    fun notifyPercentageComplete(completionPercentage: Long)
    fun notifyLoaded()
    fun notifyImpression()
}
