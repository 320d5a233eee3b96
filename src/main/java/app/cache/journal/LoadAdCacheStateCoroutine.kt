package app.cache.journal

import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog

internal class LoadAdCacheStateCoroutine(private val owner: CacheManager) {
    suspend fun invoke(): MutableMap<String, AdCacheEntity> {
        owner.run {
            var adCacheMap = adCacheSerializer.readJournal(appContext).let {
                populateAdCacheJournal(it)
            }.toMutableMap()
            // data on disk but no state could be loaded: clear the cache
            // A missing disk cache counts as size 0, so nothing is cleared. An unreadable journal
            // alongside stored files leaves entries no state tracks, so both are dropped.
            if (((diskLruCacheHelper as DiskCacheHelperImpl).cache?.size() ?: 0L) > 0 && adCacheMap.isEmpty()) {
                DraraTixLog.e("Error loading ad cache state from disk. Clearing cache.")
                (diskLruCacheHelper as DiskCacheHelperImpl).clear()
                adCacheMap.clear()
            }
            return adCacheMap
        }
    }
}
