/*
 * Keeps an in-memory index of ad cache entries and asset cache entries, mirrors every change into
 * two JSON journal files, and coordinates asset downloads onto a disk cache. Ads are keyed by ad
 * id and assets by a key derived from the asset url; each mutating method updates its map first
 * and then rewrites the whole matching journal through a CacheStore. loadCacheJournal must run
 * before other use: it initializes the disk helper, reads both journals, replaces the maps and
 * prunes assets no ad still references. Downloads and journal writes run in cacheScope, whose
 * supervisor job lets cancelDownloads stop them together.
 */
package app.cache.journal

import app.bitmap.cache.CacheJournal
import app.bitmap.cache.CacheStore
import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.UrlResolver
import app.bitmap.cache.VideoDownloader
import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.api.data.AdCacheEntity
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.coroutines.CoroutineContext

@ExperimentalCoroutinesApi
internal class CacheManager(
    private val clientErrorController: ClientErrorControllerIf,
    internal val appContext: Context,
    private val networkController: NetworkController,
    internal val diskLruCacheHelper: DiskCacheHelper = DiskCacheHelperImpl(appContext),
    internal val adCacheSerializer: CacheStore =
        CacheJournal("draratix_cache_journal_internal_vast", clientErrorController),
    internal val assetCacheSerializer: CacheStore =
        CacheJournal("draratix_cache_journal_internal_asset", clientErrorController),
    private val scope: CoroutineScope,
    private val assert: ThreadAssert,
    private val supervisorJob: Job = SupervisorJob()
) : CacheController, CoroutineScope {
    /**
     * Children of a SupervisorJob fail independently, so one failed download does not cancel the
     * others, while cancelChildren on supervisorJob still stops everything started in this
     * context.
     */
    private val cacheScope =
        scope + scope.newCoroutineContext(supervisorJob + Dispatchers.IO)
    override val coroutineContext: CoroutineContext
        get() = cacheScope.coroutineContext

    /**
     * The downloader receives the outer scope rather than cacheScope, so anything it launches on
     * that scope is not a child of supervisorJob.
     */
    private val assetDownloader = VideoDownloader(appContext, clientErrorController, networkController, diskLruCacheHelper, scope)
    private val mutex = Mutex()
    /**
     * Filled by addPreloadId; a second call for the same ad id overwrites the entry without
     * cancelling the job already stored there.
     */
    private val downloadJobs = ConcurrentHashMap<String, Job>()

    private val internalAdCacheMap: ConcurrentMap<String, AdCacheEntity> = ConcurrentHashMap()
    internal val internalAssetCacheMap: ConcurrentMap<String, AssetCacheEntity> = ConcurrentHashMap()

    /**
     * A newly built entity is not stored in the map; the caller must pass it to putAdCacheEntity
     * for it to be kept and journaled.
     */
    override fun getOrCreateAdCacheEntity(adId: String): AdCacheEntity =
        internalAdCacheMap[adId] ?: AdCacheEntity(adId, this)

    /**
     * @param adId, the id of the ad
     * @param entity, an [AdCacheEntity] object representation of the current state of the ad cache
     */
    override suspend fun putAdCacheEntity(adId: String, entity: AdCacheEntity) {
        // The map update happens on the main thread, but saveAdCacheJournal moves the file write
        // onto cacheScope's IO dispatcher.
        assert.runningOnMainThread()
        internalAdCacheMap[adId] = entity
        saveAdCacheJournal()
    }

    /**
     * With a null id, every coroutine currently running in cacheScope is cancelled, including
     * downloads and in-flight journal writes; with an id, only the job recorded by addPreloadId
     * for that ad is cancelled.
     */
    override suspend fun cancelDownloads(adId: String?) {
        if (adId == null) {
            DraraTixLog.d("cancelDownloads()")
            DraraTixLog.d("Jobs being cancelled:")
            supervisorJob.children.forEach { job ->
                DraraTixLog.d(job.toString())
            }
            supervisorJob.cancelChildren()
        } else {
            downloadJobs[adId]?.cancel()
        }
    }

    /**
     * Returns at once if the asset is already complete; otherwise it downloads, lets
     * VideoCacheResultCoroutine process the result, and when that returns true calls itself again,
     * which re-checks cacheComplete before retrying.
     */
    suspend fun cacheAsset(assetEntity: AssetCacheEntity) {
        withContext(cacheScope.coroutineContext) {
            if (assetEntity.cacheComplete) {
                return@withContext
            }
            val cacheResult = assetDownloader.downloadVideo(assetEntity.assetUrl)
            with(cacheResult) {
                withContext(cacheScope.coroutineContext) {
                    if (VideoCacheResultCoroutine(this@CacheManager, cacheResult, assetEntity).invoke()) cacheAsset(assetEntity)
                }
            }
        }
    }

    /**
     * Returns a boolean on successful delete.
     * Clears the DiskLruCache clears the journals
     */
    override suspend fun clearCache(): Boolean = withContext(Dispatchers.IO) {
        // This body runs under Dispatchers.IO with the caller's job rather than in cacheScope, so
        // the cancelChildren call that follows does not cancel clearCache itself.
        DraraTixLog.d("clearCache")
        cancelDownloads()
        internalAdCacheMap.clear()
        internalAssetCacheMap.clear()
        // Both journals are first rewritten as empty objects and then deleted; journal deletion
        // failures are only logged, and the returned value reflects only the disk cache clear.
        saveAdCacheJournal()
        saveAssetCacheJournal()
        val cleared = diskLruCacheHelper.clearAll()
        if (!adCacheSerializer.deleteJournal(appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }
        if (!assetCacheSerializer.deleteJournal(appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }
        return@withContext cleared
    }

    /**
     * Loads the cache journals and initializes the DiskLruCache
     */
    override suspend fun loadCacheJournal() {
        // The maps are replaced only after both journals are read, and clearCompletedAssets runs
        // last so it sees the loaded state.
        diskLruCacheHelper.initialize()
        val adsMap = withContext(cacheScope.coroutineContext) { LoadAdCacheStateCoroutine(this@CacheManager).invoke() }
        val assetsMap = withContext(cacheScope.coroutineContext) { LoadAssetCacheStateCoroutine(this@CacheManager).invoke() }
        setCacheStateToMemory(adsMap, assetsMap)
        // Removes assets whose adsToPreloadIdSet is empty, deleting their files and rewriting the
        // asset journal.
        clearCompletedAssets()
    }

    override suspend fun markAssetIncomplete(assetUrl: String) {
        // The asset map is keyed by the derived asset key, not the raw url; an unknown url changes
        // nothing and writes no journal.
        val assetKey = assetUrl.toAssetKey()
        internalAssetCacheMap[assetKey]?.let {
            it.cacheComplete = false
            saveAssetCacheJournal()
        }
    }

    /**
     * The ad entry is removed before RemovePreloadIdCoroutine runs, and both journals are saved
     * only after it finishes.
     */
    override suspend fun removeAdFromCache(adId: String) {
        withContext(Dispatchers.IO) {
            DraraTixLog.d("remove ad with id $adId")
            internalAdCacheMap.remove(adId)
            withContext(cacheScope.coroutineContext) {
                RemovePreloadIdCoroutine(this@CacheManager, adId).invoke()
            }

            saveAssetCacheJournal()
            saveAdCacheJournal()
        }
    }

    /**
     * A failed removal is logged and reported to the client error controller but not thrown, so
     * callers continue as if it succeeded.
     */
    suspend fun removeAssetFromDisk(assetKey: String) {
        withContext(cacheScope.coroutineContext) {
            DraraTixLog.d("Removing asset from disk with key: $assetKey")
            val isSuccess = diskLruCacheHelper.removeFile(assetKey)
            if (!isSuccess) {
                DraraTixLog.e("There was an error removing the asset with assetKey: $assetKey").also {
                    clientErrorController.sendClientError(
                        ClientErrorType.HYPRErrorTypeCacheJournal,
                        "There was an error removing the asset with assetKey: $assetKey",
                        4
                    )
                }
            }
        }
    }

    /**
     * Removes the asset stored for the given url from disk.
     */
    override suspend fun removeAsset(assetUrl: String) {
        withContext(cacheScope.coroutineContext) {
            // Deletes only the file; the map entry and journal are left as they are, which
            // removeAssetFromCache handles in addition.
            removeAssetFromDisk(assetUrl.toAssetKey())
        }
    }

    suspend fun removeAssetFromCache(assetEntity: AssetCacheEntity) {
        withContext(cacheScope.coroutineContext) {
            removeAsset(assetEntity.assetUrl)
            internalAssetCacheMap.remove(assetEntity.assetUrl.toAssetKey())
            saveAssetCacheJournal()
        }
    }

    /**
     * As with ad entities, a newly built AssetCacheEntity is returned without being stored.
     */
    override suspend fun getAssetCacheEntity(url: String): AssetCacheEntity =
        internalAssetCacheMap[url.toAssetKey()] ?: AssetCacheEntity(url)

    companion object {
        // Every read and write of internalAssetCacheMap goes through this key, so a lookup by raw
        // url would miss stored entries.
        fun String.toAssetKey() = UrlResolver.assetKey(this)
    }

    /**
     * @param assetUrl, the draratix asset url
     * @param entity, the AssetCache that holds the current cache state of the asset
     */
    override suspend fun putAssetCacheEntity(assetUrl: String, entity: AssetCacheEntity) {
        withContext(Dispatchers.IO) {
            internalAssetCacheMap[assetUrl.toAssetKey()] = entity
            saveAssetCacheJournal()
        }
    }

    /**
     * Linear scan over all assets; if several assets list the ad id, whichever the map iterates
     * first is returned.
     */
    override fun findAssetByAdId(adId: String): AssetCacheEntity? =
        internalAssetCacheMap.values.firstOrNull { it.adsToPreloadIdSet.contains(adId) }

    /**
     * Matching assets are collected into a list before removal, and each removal rewrites the
     * asset journal, so pruning three assets writes it three times.
     */
    suspend fun clearCompletedAssets() {
        withContext(Dispatchers.IO) {
            val completedAssets = mutableListOf<AssetCacheEntity>()
            for (asset in internalAssetCacheMap.values) {
                if (asset.adsToPreloadIdSet.isEmpty()) {
                    completedAssets.add(asset)
                }
            }
            for (asset in completedAssets) {
                removeAssetFromCache(asset)
            }
        }
    }

    /**
     * transfer asset state from a single ad to another. Note if no assets exist for the given fromAdId, the
     * transfer will fail (nothing will happen).
     */
    override suspend fun transferAsset(fromAdId: String, toAdId: String) {
        // Only this method takes the mutex, so concurrent transfers cannot interleave their
        // find-and-add steps. Example: an asset with set {a} becomes {a, b} after transferAsset(a,
        // b); if no asset lists a, nothing changes and no journal is written.
        coroutineScope {
            mutex.withLock {
                findAssetByAdId(fromAdId)?.let { asset ->
                    asset.adsToPreloadIdSet.add(toAdId)
                    saveAssetCacheJournal()
                }
            }
        }
    }

    override suspend fun addPreloadId(assetUrl: String, adId: String) {
        // launch uses this class's coroutineContext, so the job runs in cacheScope and this method
        // returns without waiting for it.
        downloadJobs[adId] = launch { PreloadIdCoroutine(this@CacheManager, assetUrl, adId).invoke() }
    }

    @Throws(IOException::class)
    override fun close() {
        diskLruCacheHelper.close()
    }

    override suspend fun populateAdCacheJournal(jsonObject: JSONObject): Map<String, AdCacheEntity> {
        DraraTixLog.d("populateAdCacheJournal: $jsonObject")
        // Each key is an ad id whose value is the serialized entity stored as a string, matching
        // how saveAdCacheJournal writes the journal.
        return jsonObject.keys().asSequence().associateWith {
            AdCacheEntity.deserialize(jsonObject.getString(it), this@CacheManager)
        }
    }

    override suspend fun populateAssetCacheJournal(jsonObject: JSONObject): Map<String, AssetCacheEntity> {
        DraraTixLog.d("populateAssetCacheJournal: $jsonObject")

        return jsonObject.keys().asSequence().associateWith {
            AssetCacheEntity.deserialize(jsonObject.getString(it), this@CacheManager)
        }
    }


    /**
     * The view is read-only but backed by the live map, so later changes show through it.
     */
    override fun getAdCache(): Map<String, AdCacheEntity> {
        assert.runningOnMainThread()
        return Collections.unmodifiableMap(internalAdCacheMap)
    }

    /**
     * Each ad is stored as its JSON string under its ad id, producing an object of strings that
     * populateAdCacheJournal reads back with getString.
     */
    override suspend fun saveAdCacheJournal() = withContext(cacheScope.coroutineContext) {
        val json = JSONObject()
        for (vastAd in internalAdCacheMap) {
            json.put(vastAd.key, vastAd.value.toJSONString())
        }

        val stringObject = json.toString()
        // The check runs after the switch to cacheScope, whose IO dispatcher keeps the file write
        // off the main thread.
        assert.runningOnBackgroundThread()
        val ok = adCacheSerializer.writeJournal(appContext, stringObject)
        if (ok) {
            DraraTixLog.d("Cache Journal saved to file")
        } else {
            DraraTixLog.e("There was an error saving the Ad cache journal")
            clientErrorController.sendClientError(
                ClientErrorType.HYPRErrorTypeCacheJournal,
                "There was an error saving the Ad cache journal",
                4
            )
        }
        return@withContext
    }

    override suspend fun saveAssetCacheJournal() =
        withContext(cacheScope.coroutineContext) {
            val jsonObject = JSONObject()
            for (asset in internalAssetCacheMap) {
                jsonObject.put(asset.key, AssetCacheEntity.serialize(asset.value))
            }
            // Indentation of 2 makes the logged text readable; it also becomes the exact content
            // written to the journal.
            val assetCacheString = jsonObject.toString(2)
            DraraTixLog.d(
                """writing the following to asset cache
        |$assetCacheString
      """.trimMargin()
            )

            val wasSuccess = assetCacheSerializer.writeJournal(appContext, assetCacheString)

            if (wasSuccess) {
                DraraTixLog.d("Cache Journal saved to file")
            } else {
                DraraTixLog.e("There was an error saving the Asset cache journal")
                clientErrorController.sendClientError(
                    ClientErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Asset cache journal",
                    4
                )
            }

        }

    /**
     * Replaces both maps wholesale, so entries missing from the given maps are dropped; no journal
     * is written here.
     */
    override fun setCacheStateToMemory(
        adCache: Map<String, AdCacheEntity>,
        assetCache: Map<String, AssetCacheEntity>
    ) {
        assert.runningOnMainThread()
        DraraTixLog.d("setCacheStateToMemory")
        internalAdCacheMap.clear()
        internalAdCacheMap.putAll(adCache)

        internalAssetCacheMap.clear()
        internalAssetCacheMap.putAll(assetCache)
    }
}
