package app.cache.journal

import android.content.Context
import android.webkit.WebView
import app.ad.schema.MraidAd
import app.powersave.PowerSaveModeListenerApi
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.utility.DraraTixLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/** Preloads mraid offers: each placement's player page is loaded ahead of time in its catalog frame. */
class MraidController(
    private val context: Context,
    clientErrorController: ClientErrorControllerIf,
    parameterCollector: ParameterCollectorIf,
    private val threadAssert: ThreadAssert,
    private val powerSaveModeListener: PowerSaveModeListenerApi,
    private val scope: CoroutineScope = MainScope()
) {
    /** A preloaded offer of a placement, from one auction, and the frame it is loaded in. */
    class PlacementState(
        val ad: MraidAd,
        val placementName: String,
        val auctionId: Long,
        val catalogFrame: Deferred<WebView>
    ) {
        var catalogFrameParams: String? = null
    }

    /** Preloaded offers by placement name. */
    val preloadedPlacements = ConcurrentHashMap<String, PlacementState>()

    fun createCatalogFrameAsync(auctionId: Long): Deferred<WebView> = scope.async(Dispatchers.Main) {
        DraraTixLog.d("Creating catalog frame for auction $auctionId")
        WebView(context).apply { settings.javaScriptEnabled = true }
    }

    /** The placement's state for this auction, or a new one on [catalogFrame]. */
    fun getPlacementState(ad: MraidAd, placementName: String, auctionId: Long, catalogFrame: Deferred<WebView>) =
        preloadedPlacements[placementName]?.takeIf { it.auctionId == auctionId && it.ad.id == ad.id }
            ?: PlacementState(ad, placementName, auctionId, catalogFrame)

    /** Loads the offer's player page into the state's frame and keeps it for the placement. */
    suspend fun show(ad: MraidAd, placementName: String, catalogFrameParams: String, placementState: PlacementState) {
        if (powerSaveModeListener.isLowPowerEnabled) {
            DraraTixLog.d("Low power mode: mraid offer ${ad.id} not preloaded")
            return
        }
        val playerUrl = ad.mraidPlayerUrl ?: return
        val frame = placementState.catalogFrame.await()
        threadAssert.runningOnMainThread()
        placementState.catalogFrameParams = catalogFrameParams
        preloadedPlacements[placementName] = placementState
        frame.loadUrl(playerUrl)
    }
}
