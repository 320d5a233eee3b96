package app.cache.journal

import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog

internal class LoadAssetCacheStateCoroutine(private val owner: CacheManager) {
    suspend fun invoke(): MutableMap<String, AssetCacheEntity> {
        owner.run {
            DraraTixLog.d("loadAssetCacheMap")
            var assetCacheMap = assetCacheSerializer.readJournal(appContext).let {
                populateAssetCacheJournal(it)
            }.toMutableMap()
            // data on disk but no state could be loaded: clear the cache
            // A null disk cache is treated as empty, so an empty map is returned without clearing
            // anything.
            if (((diskLruCacheHelper as DiskCacheHelperImpl).cache?.size() ?: 0L) > 0 && assetCacheMap.isEmpty()) {
                DraraTixLog.e("Error loading asset cache state from disk. Clearing cache.")
                (diskLruCacheHelper as DiskCacheHelperImpl).clear()
                assetCacheMap.clear()
            }
            return assetCacheMap
        }
    }
}
