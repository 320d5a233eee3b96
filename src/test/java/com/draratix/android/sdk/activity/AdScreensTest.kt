/*
 * Drives complete ad screens under Robolectric. Each test parses an offer and shows it through an
 * ad session view, then builds the ad activity from the intent that show started. The fake script
 * engine only records scripts. Close reasons, progress states and tracking calls are therefore
 * checked by matching recorded script text, while listener callbacks are collected in events. VAST
 * tests seed the cache entity the screen reads before opening it and then drive the shadow video
 * view by hand. Web-traffic tests push a start message through the session channel. Timers fire
 * only as far as a test advances the main looper with idle.
 */
package com.draratix.android.sdk.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.style.ClickableSpan
import android.text.Spanned
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.activity.ActivityResultListener
import app.ad.om.OmSessionController
import app.ad.schema.Offer
import app.ad.vast.tracking.VastAd
import app.bitmap.cache.LoadResult
import app.bitmap.cache.UrlResolver
import app.cache.journal.DiskCacheHelperImpl
import app.corejs.AdSessionParams
import app.corejs.JsEngine
import app.corejs.ApplicationModule
import app.corejs.idleUntil
import app.corejs.serveCoreScripts
import app.presentation.tracking.LoopbackServer
import app.tracking.TrampolineMessage
import app.vast.actions.AdSessionViewImpl
import app.vast.actions.EvaluationRunner
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import java.io.File
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AdScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module by lazy { ApplicationModule(app, "dist", "user") }
    private val scripts = mutableListOf<String>()
    /**
     * Stands in for the script engine. It appends every evaluated script in order and never
     * invokes the callback.
     */
    private val engine = object : JsEngine {
        override var analyticsController: ClientErrorControllerIf? = null
        override suspend fun evaluateJs(script: String, callback: ((String) -> Unit)?) { scripts += script }
        override fun close() {}
    }
    private val events = mutableListOf<String>()
    /**
     * Replaced in open for each screen, so a test that opens two screens sends to the latest one.
     * UNLIMITED lets trySend succeed without a receiver waiting.
     */
    private var channel = Channel<TrampolineMessage>(Channel.UNLIMITED)
    private val mediaUrl = "http://127.0.0.1:9/ad.mp4"
    private lateinit var screen: ActivityController<DraraTixAdActivity>

    /**
     * Expects offer parsing to succeed; the cast fails otherwise. Show only records the activity
     * start under Robolectric, so buildActivity takes that recorded intent and setup runs the
     * activity through create to resume.
     */
    private fun open(offerJson: String): DraraTixAdActivity {
        channel = Channel(Channel.UNLIMITED)
        val offer = (Offer.parseOffer(offerJson, false, module.clientErrorController) as LoadResult.Success).value
        val tracker = EvaluationRunner.createAdTracker(engine, "dist", "user", offer.type)
        val listener = object : ActivityResultListener {
            override fun onAdStarted(adId: String) { events += "started $adId" }
            override fun onAdFinished(adId: String) { events += "finished $adId" }
        }
        AdSessionViewImpl(AdSessionParams(module, offer, listener, null, 7L, "", channel, tracker)).show(app)
        screen = Robolectric.buildActivity(DraraTixAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        return screen.get()
    }

    /**
     * Seeds cache entry ad1 as a 30000 ms linear ad with a 5000 ms skip offset. The ad text is
     * spliced right after Linear inside Ad and must begin with a comma. The viewing text is
     * spliced before media_asset_url and must end with a comma.
     */
    private fun openVast(ad: String = "", viewing: String = ""): Pair<DraraTixAdActivity, DraraTixVastViewController> {
        val entity = module.cacheController.getOrCreateAdCacheEntity("ad1")
        entity.updateFromJson("""{"viewing_id":"view1",$viewing"media_asset_url":"$mediaUrl","Ad":{"Linear":{"Duration":30000,"skipoffset":5000}$ad}}""")
        runBlocking { module.cacheController.putAdCacheEntity("ad1", entity) }
        val activity = open("""{"id":"ad1","type":"vast","show_close_button":true}""")
        return activity to activity.viewController as DraraTixVastViewController
    }

    /**
     * Reports the video as prepared with a 30000 ms duration and seeks to the given position. It
     * then advances 250 ms so posted progress work runs at that position.
     */
    private fun play(c: DraraTixVastViewController, toMs: Int) {
        idle()
        shadowOf(c.playbackController).apply { setDuration(30000) }.onPreparedListener.onPrepared(null)
        c.playbackController.seekTo(toMs)
        idle(250)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Counts recorded scripts that report a close with the given action.
     */
    private fun closedReports(action: String) = scripts.count { it.contains("updateAdClosedAction('$action'") }

    @Test
    fun vastAdPlaysCountsDownSkipsAndThankYouTimeoutCloses() {
        val (activity, c) = openVast()
        idle()
        val video = shadowOf(c.playbackController)
        // The video view is expected to play the cached file for the media URL, whose name is the
        // asset key plus .0, rather than the remote URL.
        val cached = File(DiskCacheHelperImpl.getCacheDirectory(app), UrlResolver.assetKey(mediaUrl) + ".0")
        assertEquals(cached.path, video.videoPath)
        video.setDuration(30000)
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        c.playbackController.seekTo(2000)
        idle(250)
        // 30000 ms duration minus 2000 ms played leaves 28 s, shown as 00:28.
        assertEquals("00:28", activity.findViewById<TextView>(R.id.draratix_video_controller_countdown_view)!!.text.toString())
        val skip = c.skipControl!!
        // Before the 5000 ms skip offset the skip control is hidden. Seeking to exactly 5000 makes
        // it visible with the skip label.
        assertTrue(skip.visibility != View.VISIBLE)
        c.playbackController.seekTo(5000)
        idle(250)
        assertEquals(View.VISIBLE, skip.visibility)
        assertEquals(app.getString(R.string.draratix_skip_ad), (skip.getChildAt(0) as TextView).text.toString())
        skip.performClick()
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        // Skipping stops the video and loads the thank-you page, but the activity stays open.
        // Advancing 8100 ms finishes it, and that close is reported once with reason unknown.
        assertTrue(shadowOf(c.thankYouView()).lastLoadedUrl.endsWith("/embedded_offers/player"))
        assertFalse(activity.isFinishing)
        idle(8100)
        assertTrue(activity.isFinishing)
        assertEquals(1, closedReports("unknown"))
        // Only the start callback is expected in events.
        assertEquals(listOf("started ad1"), events)
    }

    @Test
    fun vastCloseButtonClosesAndReportsOnce() {
        val (activity, _) = openVast()
        idle()
        val close = activity.findViewById<View>(R.id.draratix_video_controller_close_button)!!
        // Two clicks must still produce a single close report.
        close.performClick()
        close.performClick()
        idle()
        assertTrue(activity.isFinishing)
        // The first script evaluated is the progress-tracking start, carrying viewing id view1
        // from the seeded entity.
        assertTrue(scripts.first().startsWith("HYPRPresentationController.startAdProgressTracking({ 'viewingID': 'view1'"))
        assertEquals(1, closedReports("unknown"))
    }

    @Test
    fun vastWithOmidRunsAnOmSessionWithVideoEvents() {
        // A throwaway session first fetches the measurement script from the local core-script
        // server. idleUntil runs the looper until startAdSession succeeds. That session is then
        // ended and the log cleared, so only the ad's own session events are compared.
        val om = OmSessionController.create(app, "draratix", "1.0", "${serveCoreScripts()}/omsdk.js", module.networkController, module.threadAssert)
        assertTrue(idleUntil { om.startAdSession(View(app), VastAd.parseString("""{"Ad":{}}""")!!, "") }) // OM script fetched
        om.endAdSession()
        ShadowLog.clear()
        module.adSession = om
        val (_, c) = openVast(""","AdVerifications":[{"JavaScriptResources":[{"value":"http://127.0.0.1/v.js","apiFramework":"omid","browserOptional":true}]}]""")
        // Playing to 16000 of 30000 ms passes the first quartile (7500) and the midpoint (15000)
        // but not the third quartile. Pause and resume of the activity, a skip and destroy add the
        // rest of the expected event order.
        play(c, 16000)
        screen.pause().resume()
        c.skip()
        screen.destroy()
        assertEquals(listOf("sessionStart", "loaded", "impression", "start", "firstQuartile", "midpoint", "pause", "resume", "skipped", "sessionFinish"),
            ShadowLog.getLogsForTag("OMSDK").map { it.msg.removePrefix("event ") })
    }

    @Test
    fun playbackSendsImpressionDurationUpdateAndCompletion() {
        // Duration and completion endpoints point at the local server. The seeded entity carries
        // token t1, reward token r1 and probability_of_duration_update 1.
        LoopbackServer().use { server ->
            module.eventController.setDurationUpdateEndpoint("${server.url}/viewings")
            module.eventController.setCompletionEndpoint("${server.url}/complete")
            val c = openVast(""","Impressions":[{"value":"${server.url}/imp"}]""",
                """"token":"t1","reward_token":"r1","probability_of_duration_update":1,""").second
            play(c, 3000)
            shadowOf(c.playbackController).onPreparedListener.onPrepared(null) // prepared again: no second impression
            shadowOf(c.playbackController).onCompletionListener.onCompletion(null)
            idle()
            // Drains the recorded requests; the sequence stops at the first null from next.
            val requests = generateSequence { server.next(1) }.toList()
            assertEquals(1, requests.count { it.path == "/imp" })
            val put = requests.single { it.method == "PUT" }
            assertEquals("PUT /viewings/view1", "${put.method} ${put.path}")
            // The PUT carries duration 3 for the 3000 ms position reached, plus token t1.
            assertEquals(listOf("3", "t1"), JSONObject(put.body).let { listOf(it.getString("duration"), it.getString("token")) })
            val completion = JSONObject(requests.single { it.path == "/complete" }.body)
            // The completion body combines the module's user id with reward token, token and
            // viewing id from the cache entity.
            assertEquals(listOf("user", "r1", "t1", "view1"), listOf("uid", "reward_token", "token", "viewing_id").map(completion::getString))
            // Progress-state scripts must be exactly started then completed, in that order.
            assertEquals(listOf("started", "completed"), scripts.mapNotNull { Regex("updateAdProgressState\\('(\\w+)'").find(it)?.groupValues?.get(1) })
        }
    }

    @Test
    fun videoErrorDropsCachedAssetAndCloses() {
        val (activity, c) = openVast()
        runBlocking {
            // Marks the media asset fully cached first, so the check after the error shows that
            // the error cleared the flag.
            val asset = module.cacheController.getAssetCacheEntity(mediaUrl).apply { cacheComplete = true }
            module.cacheController.putAssetCacheEntity(mediaUrl, asset)
        }
        idle()
        // onError returning true means the error counts as handled.
        assertTrue(shadowOf(c.playbackController).onErrorListener.onError(null, 1, 0))
        idle()
        assertTrue(activity.isFinishing)
        assertFalse(runBlocking { module.cacheController.getAssetCacheEntity(mediaUrl).cacheComplete })
        assertEquals(1, closedReports("unknown"))
    }

    private fun openWebTraffic(): Pair<DraraTixAdActivity, DraraTixWebTrafficViewController> {
        // The footer's HTML link becomes a clickable span with display text See terms.
        val activity = open("""{"id":"wt1","type":"web_traffic","footer":{"text":"See <a href='https://example.test/terms'>terms</a>","background_color":"#112233"}}""")
        // The start message lists two pages, a 2 s minimum visit before Next enables and a 10 s
        // page-load limit. The second page runs done() once loaded.
        channel.trySend(TrampolineMessage.StartWebTraffic("""{"viewing_id":"v9","completion_url":"https://c.test",
            "minimum_visit_time_in_seconds":2,"maximum_page_load_wait_time_in_seconds":10,
            "urls":[{"url":"https://a.test/1"},{"url":"https://a.test/2","on_page_load_js":["done()"]}]}"""))
        idle()
        return activity to activity.viewController as DraraTixWebTrafficViewController
    }

    @Test
    fun webTrafficShowsPagesWithHeaderAndFooterNavigatesAndCloses() {
        val (activity, c) = openWebTraffic()
        val web = shadowOf(c.webView)
        assertEquals("https://a.test/1", web.lastLoadedUrl)
        assertEquals("Some websites", c.titleView.text.toString())
        assertEquals("See terms", c.footerView.textView.text.toString())
        assertFalse(c.nextButton.isEnabled)
        web.pushEntryToHistory("https://a.test/1")
        web.webViewClient.onPageFinished(c.webView, "https://a.test/1")
        // With one history entry, back is disabled.
        assertFalse(c.footerView.backButton.isEnabled)
        // 2100 ms passes the 2 s minimum visit, so Next becomes enabled.
        idle(2100)
        assertTrue(c.nextButton.isEnabled)
        c.nextButton.performClick()
        assertEquals("https://a.test/2", web.lastLoadedUrl)
        // On the last page the Next button reads Finish.
        assertEquals("Finish", c.nextButton.text.toString())
        web.pushEntryToHistory("https://a.test/2")
        web.webViewClient.onPageFinished(c.webView, "https://a.test/2")
        assertEquals("done()", web.lastEvaluatedJavascript)
        assertTrue(c.footerView.backButton.isEnabled)
        c.footerView.backButton.performClick()
        assertEquals(1, web.goBackInvocations)
        web.webViewClient.onPageFinished(c.webView, "https://a.test/1")
        assertTrue(c.footerView.forwardButton.isEnabled)
        c.footerView.forwardButton.performClick()
        assertFalse(c.webView.canGoForward())
        var picked: List<Uri>? = null
        // The chooser starts an activity for result. Feeding back RESULT_OK with one data URI
        // delivers exactly that URI to the callback.
        c.openFileChooser { picked = it?.toList() }
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1"))) }
        assertEquals(listOf(Uri.parse("content://f/1")), picked)

        val text = c.footerView.textView.text as Spanned
        // Clicking the footer link opens its URL in a closeable popup web view, and a back press
        // hides the popup.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(c.footerView.textView)
        val popup = c.closeableWebView()!!
        assertEquals(View.VISIBLE, popup.container.visibility)
        assertEquals("https://example.test/terms", shadowOf(popup.webView).lastLoadedUrl)
        activity.onBackPressed()
        assertEquals(View.GONE, popup.container.visibility)
        val transport = c.webView.WebViewTransport()
        // A new-window request from the page is routed into the same popup web view through the
        // transport, and onCreateWindow returns true.
        assertTrue(web.webChromeClient!!.onCreateWindow(c.webView, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport)))
        assertEquals(popup.webView, transport.webView)

        // After another 2 s visit, Finish on the last page closes the screen. That close reports
        // reason unknown and progress completed for viewing v9.
        idle(2100)
        c.nextButton.performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(1, closedReports("unknown"))
        assertEquals(1, scripts.count { it.contains("updateAdProgressState('completed', 'v9')") })
    }

    @Test
    fun webTrafficPageTimeoutShowsErrorDialogWhoseOkCloses() {
        val (activity, _) = openWebTraffic()
        // 10100 ms passes the 10 s page-load limit because no page ever finishes loading.
        idle(10_100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.draratix_ad_display_error), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(1, closedReports("error_dialog_ok"))
    }

    @Test
    fun webTrafficDismissAndNativeClose() {
        val (activity, _) = openWebTraffic()
        // Dismiss through the channel closes with reason unknown. The second screen gets a fresh
        // channel and is closed with the native close button instead.
        channel.trySend(TrampolineMessage.Dismiss)
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(1, closedReports("unknown"))

        val (second, c) = openWebTraffic()
        c.closeButton.performClick()
        idle()
        assertTrue(second.isFinishing)
        assertEquals(1, closedReports("native_close_button"))
    }
}
