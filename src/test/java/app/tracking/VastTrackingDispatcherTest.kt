/*
 * Tests tracking against a local HTTP server that records each request as method plus path. One
 * test fires each dispatcher event and checks which pixel paths are hit. The other checks that
 * progress updates reach the duration endpoint only when sampling allows. Both tests read hits
 * through await, which runs the Robolectric main looper until the expected count arrives or five
 * seconds pass. It then returns the sorted hits and clears the list, so each case starts empty.
 */
package app.tracking

import android.webkit.WebView
import app.ad.vast.tracking.VastAd
import app.ad.vast.tracking.VastAdTest
import app.bitmap.cache.ClientErrorType
import app.corejs.JsWebView
import app.presentation.tracking.TrackingEventSink
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.HttpNetworkController
import com.draratix.android.sdk.utility.DraraTixProperties
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class VastTrackingDispatcherTest {
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system choose a free port, and base is built from the port actually bound.
     * The handler answers 200 with length -1, meaning no body, so every tracking call succeeds.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> hits.add(ex.requestMethod + " " + ex.requestURI.path); ex.sendResponseHeaders(200, -1); ex.close() }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

    /**
     * Runs queued main-thread work between 20 ms sleeps, because requests may be started from
     * posted tasks and would otherwise never run under Robolectric.
     */
    private fun await(count: Int): List<String> {
        val end = System.currentTimeMillis() + 5000
        while (hits.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The extra 100 ms wait catches hits beyond the expected count. A case expecting one hit,
        // or none, therefore fails if extra pixels arrive late.
        Thread.sleep(100)
        return hits.sorted().also { hits.clear() }
    }

    @Test
    fun firesTheRightPixelsOnEachEvent() {
        val d = VastTrackingDispatcher(VastAd.parseString(VastAdTest.vastJson(base))!!, HttpNetworkController(context), DefaultThreadAssert())
        // Each event is paired with the pixel paths it must hit. Close hits two paths.
        // onProgress(5) must hit p5, while onProgress(6) must hit nothing.
        val cases = listOf<Pair<() -> Unit, List<String>>>(
            d::onStart to listOf("start"), d::onFirstQuartile to listOf("q1"), d::onMidpoint to listOf("mid"),
            d::onThirdQuartile to listOf("q3"), d::onComplete to listOf("complete"), d::onSkip to listOf("skip"),
            d::onClose to listOf("close", "closeLinear"), d::onImpression to listOf("imp"),
            d::onViewable to listOf("viewable"), d::onNotViewable to listOf("notviewable"),
            d::onAdFailed to listOf("vne"), { d.onProgress(5) } to listOf("p5"), { d.onProgress(6) } to listOf()
        )
        cases.forEach { (event, paths) ->
            event()
            // Both sides are sorted, so the order in which concurrent requests land does not
            // matter.
            assertEquals(paths.map { "GET /$it" }.sorted(), await(paths.size))
        }
    }

    @Test
    fun progressIsSampled() {
        val sink = TrackingEventSink(JsWebView(context).apply { webview = WebView(context) }, "d", "u",
            object : ParameterCollectorIf { override suspend fun getParameters() = JSONObject() },
            object : ClientErrorControllerIf { override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) {} },
            HttpNetworkController(context), DefaultThreadAssert())
        sink.setDurationUpdateEndpoint("$base/viewings")
        // The tracker built with rate 1f sends one PUT for viewing v1 across progress calls at 0
        // and 5.
        val always = ProgressTracker(sink, 1f, "tok", "v1", DefaultThreadAssert())
        always.onProgress(0)
        always.onProgress(5)
        assertEquals(listOf("PUT /viewings/v1"), await(1))
        // A tracker with rate 0f sends nothing for progress 5. Setting the global samplingRate to
        // 0f also silences the 1f tracker. The finally block restores -1f so the override does not
        // carry into later tests.
        ProgressTracker(sink, 0f, "tok", "v1", DefaultThreadAssert()).onProgress(5)
        DraraTixProperties.samplingRate = 0f
        try {
            always.onProgress(6)
        } finally {
            DraraTixProperties.samplingRate = -1f
        }
        // await(0) skips the loop and only waits the final 100 ms, so any request from the three
        // calls above would show up here.
        assertEquals(listOf<String>(), await(0))
    }
}
