package app.cache.journal

import app.bitmap.cache.CacheJournal
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONObject

internal class LoadAdCacheStateCoroutine(private val owner: CacheManager) {
    suspend fun invoke(): MutableMap<String, AdCacheEntity> {
        owner.run {
            val workSource = adCacheSerializer as CacheJournal
            var adCacheMap = (workSource.readJournal(appContext) as JSONObject).let {
                populateAdCacheJournal(it)
            }.toMutableMap()
            // data on disk but no state could be loaded: clear the cache
            val workSource1 = diskLruCacheHelper as DiskCacheHelperImpl
            // A missing disk cache counts as size 0, so nothing is cleared. An unreadable journal
            // alongside stored files leaves entries no state tracks, so both are dropped.
            if ((workSource1.cache?.size() ?: 0L) > 0 && adCacheMap.isEmpty()) {
                DraraTixLog.e("Error loading ad cache state from disk. Clearing cache.")
                (diskLruCacheHelper as DiskCacheHelperImpl).clear()
                adCacheMap.clear()
            }
            return adCacheMap
        }
    }
}
