/*
 * Turns ad lifecycle callbacks into GET requests to the VAST tracking URLs that the ad supplies.
 * Each callback picks its URL list: an event map by name, a progress map by position, a
 * viewability map, or the impression or error lists. It passes that list to sendUrls, which
 * launches one IO coroutine per valid URL and returns without waiting. onAdPrepared and onAdPaused
 * send nothing.
 */
package app.tracking

import android.webkit.URLUtil
import app.ad.vast.tracking.VastAd
import app.events.ViewEventListener
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles firing the tracking pixels
 */
class VastTrackingDispatcher(
    hyprVastAd: VastAd,
    private val networkController: NetworkController,
    private val assert: ThreadAssert
) : ViewEventListener, CoroutineScope {

    /**
     * Under a SupervisorJob, a failing request does not cancel the other requests or this scope.
     */
    private val job = SupervisorJob()
    /**
     * All URL collections are read from the ad once, at construction, and every callback uses
     * these fields.
     */
    private val progressUrls = hyprVastAd.getProgressTrackingUrls()
    private val errorUrls: List<String> = hyprVastAd.getVerificationNotExecutedUrls()
    private val eventUrls = hyprVastAd.getEventTrackingUrls()
    private val impressionUrls: List<String> = hyprVastAd.getImpressionUrls()
    private val viewableUrls = hyprVastAd.getViewableImpressionUrls()

    /*** Sends tracking calls to each of the urls in the list.
     * @param urls The tracking URLs to send.
     */
    fun sendUrls(urls: List<String>) {
        assert.runningOnMainThread()

        // Invalid URLs are skipped without logging, and an empty list sends nothing.
        urls.forEach { url ->
            if (URLUtil.isValidUrl(url)) {
                DraraTixLog.d("Sending tracking to $url")
                // A request runs off the main thread, and a failed response code is only logged,
                // never retried.
                launch {
                    val response = networkController.getRequest(url)
                    if (!response.isResponseCodeSuccessful()) {
                        DraraTixLog.e("Error sending vast tracking for url $url")
                    }
                }
            }
        }
    }

    override fun onStart() {
        eventUrls["start"]?.let { sendUrls(it) }
    }

    override fun onClose() {
        eventUrls["close"]?.let { sendUrls(it) }
        // Close fires both the "close" and "closeLinear" lists, and either one may be absent.
        eventUrls["closeLinear"]?.let { sendUrls(it) }
    }

    override fun onProgress(position: Long) {
        // Only an exact key match fires. If the map has a key of 5000, a call with 4999 sends
        // nothing.
        progressUrls[position]?.let { sendUrls(it) }
    }

    override fun onMidpoint() {
        eventUrls["midpoint"]?.let { sendUrls(it) }
    }

    override fun onComplete() {
        eventUrls["complete"]?.let { sendUrls(it) }
    }

    override fun onAdPrepared() {}

    override fun onImpression() {
        sendUrls(impressionUrls)
    }

    override fun onAdPaused() {}

    override fun onThirdQuartile() {
        eventUrls["thirdQuartile"]?.let { sendUrls(it) }
    }

    override fun onSkip() {
        eventUrls["skip"]?.let { sendUrls(it) }
    }

    override fun onNotViewable() {
        // The viewability keys are case-sensitive, so "NotViewable" and "Viewable" must match the
        // map exactly.
        viewableUrls["NotViewable"]?.let { sendUrls(it) }
    }

    override fun onFirstQuartile() {
        eventUrls["firstQuartile"]?.let { sendUrls(it) }
    }

    override fun onViewable() {
        viewableUrls["Viewable"]?.let { sendUrls(it) }
    }

    override fun onCreativeView() {
        eventUrls["creativeView"]?.let { sendUrls(it) }
    }

    override fun onAdFailed() {
        // A failed ad sends the verification-not-executed URLs.
        sendUrls(errorUrls)
    }

    /**
     * Requests run on Dispatchers.IO, while the main-thread assertion checks only the caller of
     * sendUrls.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO
}
