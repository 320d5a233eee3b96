/*
 * Connects a JavaScript PreloadController running in a web view to the native ad, asset and image
 * caches. On construction the object registers itself as the "HYPRCacheListener" JS interface, and
 * JS then calls its annotated methods to queue downloads, commit ad state, prefetch images,
 * preload MRAID offers, and remove or reset cache entries. Most callbacks launch a coroutine and
 * return at once, but resetVastCache blocks the caller until the cache is cleared.
 * initPreloadController must run before evaluateCachedOfferWithDirective, because the latter calls
 * methods on the JS constant the former defines.
 */
package app.cache.journal

import android.content.Context
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import app.ad.schema.MraidAd
import app.ad.schema.Offer
import app.bitmap.cache.ImageCacheManager
import app.bitmap.cache.LoadResult
import app.corejs.JsEngine
import app.corejs.JsWebView
import app.vast.actions.dpToPx
import app.vast.actions.evaluateJs
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

// VastPreloadController bridges the gap between the PreloadController JS and
// the vast native cache.
class VastPreloadController(
    private val jsEngine: JsEngine,
    private val clientErrorController: ClientErrorControllerIf,
    private val cacheController: CacheController,
    private val mraidController: MraidController,
    private val imageCacheManager: ImageCacheManager,
    applicationContext: Context,
    displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics,
    private val width: Int = displayMetrics.widthPixels.dpToPx(applicationContext),
    private val height: Int = displayMetrics.heightPixels.dpToPx(applicationContext),
    private val coroutineScope: CoroutineScope
) : VastPreloadBridge, CoroutineScope {
    /**
     * Borrowing the injected scope's context makes each bare launch below run on that scope's
     * dispatcher and be cancelled along with it.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * The cast requires the engine to be a JsWebView, and any other JsEngine makes construction
     * throw ClassCastException.
     */
    init {
        (jsEngine as JsWebView).addJsInterface(this, "HYPRCacheListener")
    }

    fun initPreloadController() {
        launch {
            // The width and height were fixed at construction from the display pixel sizes passed
            // through dpToPx, and they are inserted as numeric literals.
            val commandString =
                "const HYPRPreloadController = new PreloadController($width, $height);"
            jsEngine.evaluateJs(commandString)
        }
    }

    fun evaluateCachedOfferWithDirective(adDirective: JSONObject, vastAsset: String) {
        launch {
            val commandString =
                "HYPRPreloadController.cachedVastOfferWithDirective(${adDirective}, $vastAsset)"
            jsEngine.evaluateJs(commandString)
        }
    }

    @JavascriptInterface
    override fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean) {
        DraraTixLog.d("cacheVastAssetForOffer adId=$adId cancelExistingDownloads=$cancelExistingDownloads")
        launch {
            // Both steps run in order inside one coroutine, so old downloads for this adId are
            // cancelled before the new asset URL is queued.
            if (cancelExistingDownloads) {
                cacheController.cancelDownloads(adId)
            }
            cacheController.addPreloadId(assetURL, adId)
        }
    }

    @JavascriptInterface
    override fun commitVastOffer(adState: String, adId: String) {
        DraraTixLog.d("commitVastOffer offerState=$adState adId=$adId")
        launch {
            // first update the ad cache
            val adCacheEntity = cacheController.getOrCreateAdCacheEntity(adId)
            adCacheEntity.updateFromJson(adState)
            cacheController.putAdCacheEntity(adId, adCacheEntity)
            // then update the asset cache
            val mediaAssetUrl = adCacheEntity.mediaAssetURL ?: return@launch
            val assetCacheEntity = cacheController.getAssetCacheEntity(mediaAssetUrl)
            assetCacheEntity.updateFromJson(adState)
            cacheController.putAssetCacheEntity(mediaAssetUrl, assetCacheEntity)
        }
    }

    @JavascriptInterface
    override fun onMraidOfferToPreload(
        adJSONString: String,
        placementName: String,
        auctionId: Long,
        catalogFrameParams: String
    ) {
        launch {
            // A parse failure is silently dropped and nothing is preloaded.
            when (val offerResult = Offer.parseOffer(adJSONString, true, clientErrorController)) {
                is LoadResult.Success -> {
                    val ad: MraidAd = offerResult.value as MraidAd
                    // The offer is shown for preloading only when it has a positive webview
                    // timeout and a player URL, and otherwise the coroutine ends without effect.
                    if (ad.webviewTimeout > 0 && ad.mraidPlayerUrl != null) {
                        mraidController.show(
                            ad,
                            placementName,
                            catalogFrameParams,
                            mraidController.getPlacementState(
                                ad,
                                placementName,
                                auctionId,
                                mraidController.createCatalogFrameAsync(auctionId)
                            )
                        )
                    }
                }
                is LoadResult.Failure -> Unit
            }
        }
    }

    @JavascriptInterface
    override fun preloadPortraitImage(portraitUrl: String, height: Int, width: Int, fillScreenWidth: Boolean) {
        launch {
            imageCacheManager.prefetch(portraitUrl)
        }
    }

    @JavascriptInterface
    override fun preloadUIImage(
        url: String,
        height: Int,
        width: Int,
        scale: Float,
        tiled: Boolean,
        x: Int,
        y: Int
    ) {
        launch {
            imageCacheManager.prefetch(url)
        }
    }

    @JavascriptInterface
    override fun removeVastOffer(adId: String) {
        launch {
            cacheController.removeAdFromCache(adId)
        }
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    override fun resetVastCache(): Boolean {
        DraraTixLog.d("resetVastCache")
        // Blocking on the IO dispatcher holds the JS bridge thread until clearCache finishes, so
        // JS receives its Boolean result synchronously.
        return runBlocking(Dispatchers.IO) {
            return@runBlocking cacheController.clearCache()
        }
    }

    @JavascriptInterface
    override fun retrieveVastOffer(adToPreload: String) {
        launch {
            // Malformed JSON or a missing "id" throws here and ends the coroutine before any cache
            // access.
            val adDirective = JSONObject(adToPreload)
            val adId = adDirective.getString("id")
            var adCacheEntity = cacheController.getOrCreateAdCacheEntity(adId)
            var vastUrl = adDirective.optString("vast_tag_url")
            // The entity is written back only when a non-empty tag URL differs from the stored
            // one, so repeated calls with the same URL cause no cache writes.
            if (vastUrl.isNotEmpty() && vastUrl != adCacheEntity.url) {
                adCacheEntity.url = vastUrl
                cacheController.putAdCacheEntity(adId, adCacheEntity)
            }
            val vastAsset = adCacheEntity.toJSONString()
            // This starts a second coroutine that hands the serialised entity back to the JS
            // controller.
            evaluateCachedOfferWithDirective(adDirective, vastAsset)
        }
    }
}
