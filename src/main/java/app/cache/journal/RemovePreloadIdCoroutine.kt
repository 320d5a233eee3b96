/*
 * Drops an ad id from its asset's preload set and removes the asset once no id remains in that
 * set.
 */
package app.cache.journal

internal class RemovePreloadIdCoroutine(private val owner: CacheManager, private val adId: String) {
    suspend fun invoke() {
        val asset = owner.findAssetByAdId(adId) ?: return
        asset.adsToPreloadIdSet.remove(adId)
        if (asset.adsToPreloadIdSet.isEmpty()) {
            owner.removeAssetFromCache(asset)
        }
    }
}
