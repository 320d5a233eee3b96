package app.cache.journal

internal class RemovePreloadIdCoroutine(private val owner: CacheManager, private val assetId: String) {
    suspend fun invoke() {
        val adCache = owner.findAssetByAdId(assetId) ?: return
        adCache.adsToPreloadIdSet.remove(assetId)
        // Completed assets are cleared only once no preload id refers to them.
        if (adCache.adsToPreloadIdSet.isEmpty()) {
            owner.removeAssetFromCache(adCache)
        }
    }
}
