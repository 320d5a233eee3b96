/*
 * Lists every placement preloaded by the MRAID controller, with its placement name, ad id and
 * auction id, under preloaded_mraid_ads.
 */
package app.ad.parameters

import app.cache.journal.MraidController
import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONArray
import org.json.JSONObject

/** The MRAID ads preloaded per placement, sent to the script. */
class MraidPreloadParameterCollector(private val mraidController: MraidController) : ParameterCollectorIf {
    override suspend fun getParameters(): JSONObject = JSONObject().put(
        "preloaded_mraid_ads",
        JSONArray(mraidController.preloadedPlacements.values.map {
            // The order follows the concurrent map's iteration, not the order of loading.
            JSONObject().put("placement_name", it.placementName).put("ad_id", it.ad.id).put("auction_id", it.auctionId)
        })
    )
}
