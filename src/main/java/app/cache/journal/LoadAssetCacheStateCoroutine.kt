package app.cache.journal

import app.bitmap.cache.CacheJournal
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

internal class LoadAssetCacheStateCoroutine(private val owner: CacheManager) {
    suspend fun invoke(): MutableMap<String, AssetCacheEntity> {
        owner.run {
            DraraTixLog.d("loadAssetCacheMap")
            val workSource = assetCacheSerializer as CacheJournal
            // readJournal's result is cast to JSONObject; any other type throws instead of
            // yielding an empty map.
            var assetCacheMap = (workSource.readJournal(appContext) as JSONObject).let {
                populateAssetCacheJournal(it)
            }.toMutableMap()
            // data on disk but no state could be loaded: clear the cache
            val workSource1 = diskLruCacheHelper as DiskCacheHelperImpl
            // A null disk cache is treated as empty, so an empty map is returned without clearing
            // anything.
            if ((workSource1.cache?.size() ?: 0L) > 0 && assetCacheMap.isEmpty()) {
                DraraTixLog.e("Error loading asset cache state from disk. Clearing cache.")
                (diskLruCacheHelper as DiskCacheHelperImpl).clear()
                assetCacheMap.clear()
            }
            return assetCacheMap
        }
    }
}
