/*
 * Drives VastPreloadController against a real CacheManager, a LoopbackServer serving a 40000-byte
 * video, and a Robolectric WebView. It covers caching, commit to the journal, retrieval through
 * evaluated JavaScript, removal, reset, persistence across a restart, retry limits and unplayable
 * media. All work is launched on MainScope, whose tasks run only when waitUntil pumps the main
 * looper. Plenty of free space is registered before each test.
 */
package app.cache.journal

import android.content.Context
import android.os.Environment
import android.webkit.WebView
import app.bitmap.cache.ImageCache
import app.bitmap.cache.UrlResolver
import app.corejs.JsWebView
import app.powersave.PowerSaveModeListenerApi
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.HttpNetworkController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class VastCacheTest {
    /**
     * Bytes cycle through 0..250 so the content is not uniform.
     */
    private val video = ByteArray(40_000) { (it % 251).toByte() }
    private val server = LoopbackServer(mapOf("/ad.mp4" to (200 to video)))
    private val context: Context = RuntimeEnvironment.getApplication()
    private val errors = RecordingErrors()
    private val scope = MainScope()

    @Before
    fun setUp() = ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)

    @After
    fun tearDown() = server.close()

    /**
     * Launches the block on scope and pumps the looper until it completes; await then returns its
     * value or rethrows its failure.
     */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val result = scope.async(block = block)
        waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Each manager loads the journals before use, so one built after close sees what the previous
     * one wrote.
     */
    private fun cacheManager() = CacheManager(errors, context, HttpNetworkController(context), scope = scope, assert = DefaultThreadAssert())
        .also { cm -> onMain { cm.loadCacheJournal() } }

    /**
     * Wires the controller to a JsWebView holding a real WebView, plus an MraidController with
     * empty parameters and power saving off. The WebView is returned so tests can read the last
     * JavaScript evaluated on it.
     */
    private fun bridge(cm: CacheManager): Pair<VastPreloadController, WebView> {
        val js = JsWebView(context).apply { webview = WebView(context) }
        val mraid = MraidController(context, errors, object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject()
        }, DefaultThreadAssert(), object : PowerSaveModeListenerApi {
            override val isLowPowerEnabled = false
        })
        val net = HttpNetworkController(context)
        return VastPreloadController(js, errors, cm, mraid, ImageCache(context, net), context, coroutineScope = scope) to js.webview
    }

    private fun cachedFile(url: String) =
        File(DiskCacheHelperImpl.getCacheDirectory(context), UrlResolver.assetKey(url) + ".0")

    @Test
    fun scriptCachesCommitsRetrievesRemovesAndResetsAcrossRestart() {
        val url = server.url("/ad.mp4")
        // Registers a 5000 ms duration with no preparation delay for the cached file's path, so
        // the media player finds the download playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile(url).absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))
        val cm = cacheManager()
        val (bridge, webView) = bridge(cm)

        bridge.cacheVastAssetForOffer("ad1", url, false)
        waitUntil { cm.findAssetByAdId("ad1")?.cacheComplete == true }
        // Both the file on disk and the recorded asset length equal the 40000 bytes served.
        assertEquals(video.size.toLong(), cachedFile(url).length())
        assertEquals(video.size.toLong(), cm.findAssetByAdId("ad1")!!.length)

        bridge.commitVastOffer("""{"id":"ad1","vast_tag_url":"http://127.0.0.1/vast","media_asset_url":"$url"}""", "ad1")
        // Committing the offer is confirmed by ad1 appearing in the vast journal file.
        waitUntil { File(context.filesDir, "draratix_cache_journal_internal_vast").readTextOrEmpty().contains("ad1") }

        bridge.retrieveVastOffer("""{"id":"ad1"}""")
        // Retrieval answers by evaluating JavaScript containing cachedVastOfferWithDirective, with
        // cache_complete true for the finished asset.
        waitUntil { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("cachedVastOfferWithDirective") }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"cache_complete\":true"))

        // After close, a new manager restores the offer's media URL and the asset's complete state
        // from the journals.
        cm.close()
        val restarted = cacheManager()
        assertEquals(url, restarted.getAdCache()["ad1"]!!.mediaAssetURL)
        assertTrue(restarted.findAssetByAdId("ad1")!!.cacheComplete)

        val (bridge2, _) = bridge(restarted)
        bridge2.removeVastOffer("ad1")
        // Removal deletes both the cached file and the offer, and the asset is no longer found by
        // ad ID.
        waitUntil { !cachedFile(url).exists() && restarted.getAdCache().isEmpty() }
        assertEquals(null, restarted.findAssetByAdId("ad1"))

        // Reset returns true and deletes the asset journal file, and no error was reported during
        // the whole flow.
        assertTrue(bridge2.resetVastCache())
        assertFalse(File(context.filesDir, "draratix_cache_journal_internal_asset").exists())
        assertTrue(errors.messages.isEmpty())
    }

    @Test
    fun failingDownloadIsRetriedThenGivenUpAfterThirdFailure() {
        val url = server.url("/missing.mp4")
        val cm = cacheManager()
        bridge(cm).first.cacheVastAssetForOffer("ad2", url, false)
        // The path answers 404, so each attempt adds a failure until the count reaches 3.
        waitUntil { cm.findAssetByAdId("ad2")?.assetCachingFailures == 3 }
        // The 300 ms pause gives any further retry time to reach the server, so the count of 3
        // shows attempts stopped.
        Thread.sleep(300)
        assertEquals(3, server.hits("/missing.mp4"))
        cm.close()
        // The failure count and incomplete state persist across a restart.
        val restarted = cacheManager().findAssetByAdId("ad2")!!
        assertEquals(3, restarted.assetCachingFailures)
        assertFalse(restarted.cacheComplete)
    }

    @Test
    fun unplayableVideoIsDroppedAndCounted() {
        val url = server.url("/ad.mp4")
        val cm = cacheManager()
        bridge(cm).first.cacheVastAssetForOffer("ad3", url, false)
        waitUntil { cm.findAssetByAdId("ad3")?.assetCachingFailures == 1 }
        waitUntil { !cachedFile(url).exists() }
        assertFalse(cm.findAssetByAdId("ad3")!!.cacheComplete)
        assertEquals(1, server.hits("/ad.mp4"))
    }

    private fun File.readTextOrEmpty() = if (exists()) readText() else ""
}
