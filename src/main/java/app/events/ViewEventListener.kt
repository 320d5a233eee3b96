/*
 * Callbacks a video view fires as playback moves from preparation and start through the quartiles
 * to completion, skip or close.
 */
package app.events

/**
 * Video view events, sent on the main thread
 */
interface ViewEventListener {
    fun onStart()
    fun onProgress(position: Long)
    fun onAdFailed()
    fun onClose()
    fun onMidpoint()
    fun onComplete()
    fun onAdPrepared()
    fun onImpression()
    fun onAdPaused()
    fun onThirdQuartile()
    fun onSkip()
    fun onNotViewable()
    fun onFirstQuartile()
    fun onViewable()
    fun onCreativeView()
}
