/*
 * Defines the ad and asset cache operations: entities keyed by ad id and by asset url, and
 * loading, populating and saving the journals. It also covers removal, cancelling downloads and
 * moving assets between ads.
 */
package app.cache.journal

import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import org.json.JSONObject
import java.io.Closeable

interface CacheController : Closeable {
    fun getOrCreateAdCacheEntity(adId: String): AdCacheEntity
    suspend fun putAdCacheEntity(adId: String, entity: AdCacheEntity)
    suspend fun cancelDownloads(adId: String? = null)
    suspend fun clearCache(): Boolean
    suspend fun loadCacheJournal()
    suspend fun markAssetIncomplete(assetUrl: String)
    suspend fun removeAdFromCache(adId: String)
    suspend fun removeAsset(assetUrl: String)
    suspend fun getAssetCacheEntity(url: String): AssetCacheEntity
    suspend fun putAssetCacheEntity(assetUrl: String, entity: AssetCacheEntity)
    fun findAssetByAdId(adId: String): AssetCacheEntity?
    suspend fun transferAsset(fromAdId: String, toAdId: String)
    suspend fun addPreloadId(assetUrl: String, adId: String)
    suspend fun populateAdCacheJournal(jsonObject: JSONObject): Map<String, AdCacheEntity>
    suspend fun populateAssetCacheJournal(jsonObject: JSONObject): Map<String, AssetCacheEntity>
    /**
     * AdCacheCollector reads this map's values to report the preloaded vast ads, so its contents
     * reach the script.
     */
    fun getAdCache(): Map<String, AdCacheEntity>
    suspend fun saveAdCacheJournal()
    suspend fun saveAssetCacheJournal()
    fun setCacheStateToMemory(adCache: Map<String, AdCacheEntity>, assetCache: Map<String, AssetCacheEntity>)
}
