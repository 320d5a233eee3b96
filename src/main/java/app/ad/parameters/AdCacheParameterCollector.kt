/*
 * Reports the cache controller's ad cache entries to the script as a JSON array under
 * preloaded_vast_ads. It reports either all of them or only those of one placement.
 */
package app.ad.parameters

import app.cache.journal.CacheController
import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONArray
import org.json.JSONObject

/** The preloaded vast ads' cache state, sent to the script. */
interface AdCacheParameterCollector : ParameterCollectorIf

class AdCacheCollector(private val cacheController: CacheController) : AdCacheParameterCollector {

    override suspend fun getParameters(): JSONObject = toParameters(ads())

    /** Only the ads the script committed for [placementName]. */
    suspend fun collect(placementName: String): JSONObject =
        toParameters(ads().filter { it.optString(PLACEMENT_NAME) == placementName })

    /**
     * Each entity is re-parsed from its JSON string into a fresh JSONObject, so collect can read
     * its placement_name field.
     */
    private fun ads() = cacheController.getAdCache().values.map { JSONObject(it.toJSONString()) }

    /**
     * An empty cache or an empty filter result still yields the key, with an empty array.
     */
    private fun toParameters(ads: List<JSONObject>) = JSONObject().put(PRELOADED_VAST, JSONArray(ads))

    private companion object {
        const val PRELOADED_VAST = "preloaded_vast_ads"
        const val PLACEMENT_NAME = "placement_name"
    }
}
