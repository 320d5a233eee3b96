/*
 * Registers a preload id against an asset URL, finding or creating that asset's cache entry and
 * then passing the entry to cacheAsset.
 */
package app.cache.journal

import com.draratix.android.sdk.api.data.AssetCacheEntity

internal class PreloadIdCoroutine(private val owner: CacheManager, private val assetUrl: String, private val preloadId: String) {
    suspend fun invoke() {
        owner.run {
            val assetKey = CacheManager.run { assetUrl.toAssetKey() }
            val assetEntity = internalAssetCacheMap.let { map ->
                map[assetKey] ?: run {
                    val entity = AssetCacheEntity(assetUrl)
                    // If another caller inserted first, putIfAbsent returns that entry, so both
                    // callers share one object.
                    map.putIfAbsent(assetKey, entity) ?: entity
                }
            }
            assetEntity.adsToPreloadIdSet.add(preloadId)
            cacheAsset(assetEntity)
        }
    }
}
