/*
 * Applies a video download outcome to its asset cache entry and returns true only when a failure
 * is still within the failure limit. Failures raise the entry's failure count and may remove the
 * asset. A playable success marks the entry complete, and both success branches store the entry
 * back.
 */
package app.cache.journal

import app.bitmap.cache.AdConfig
import app.bitmap.cache.AssetDownloadOutcome
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.utility.DraraTixLog

internal class VideoCacheResultCoroutine(private val owner: CacheManager, private val result: AssetDownloadOutcome.CacheResult, private val entity: AssetCacheEntity) {
    suspend fun invoke(): Boolean {
        owner.run {
            try {
                when (val cachingResult = result) {
                    is AssetDownloadOutcome.CacheResult.CacheFailure -> {
                        DraraTixLog.w("Error caching video for url: ${entity.assetUrl}")
                        // The count lives on the entity, so it builds up across calls until a
                        // playable success resets it to zero.
                        entity.assetCachingFailures += 1

                        if (cachingResult.shouldRemoveAsset) {
                            removeAsset(entity.assetUrl)
                            // Saving here records the removal along with the raised count.
                            saveAssetCacheJournal()
                        }

                        // more than two failures: stop retrying
                        return if (entity.assetCachingFailures > 2) {
                            // Example: the third failure takes the count from 2 to 3, so the
                            // journal is saved and false is returned. The first and second
                            // failures return true.
                            saveAssetCacheJournal()
                            false
                        } else {
                            true
                        }
                    }
                    is AssetDownloadOutcome.CacheResult.CacheSuccess -> {
                        if (cachingResult.isPlayable) {
                            DraraTixLog.d("Video successfully cached for url: ${entity.assetUrl}")
                            entity.length = cachingResult.length
                            entity.lastCacheDate = AdConfig.getIsoTimestamp()
                            entity.assetCachingFailures = 0
                            entity.cacheComplete = true
                        } else {
                            DraraTixLog.d("Video is not playable for url: ${entity.assetUrl}")
                            // not playable so file should be removed
                            removeAsset(entity.assetUrl)
                            // An unplayable file also counts as a failure, but this branch still
                            // returns false.
                            entity.assetCachingFailures += 1
                        }
                        // Stores the updated entry under its URL, so the new length, date or
                        // failure count is kept.
                        putAssetCacheEntity(entity.assetUrl, entity)
                    }
                }
            } catch (stateException: IllegalStateException) {
                DraraTixLog.e("Exception while putting video to disk", stateException)
            }
            // Reached after any success and after a caught IllegalStateException, so neither case
            // returns true.
            return false
        }
    }
}
