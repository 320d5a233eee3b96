/*
 * Holds the cache state of one downloaded asset and converts it to and from JSON. serialize writes
 * every field under fixed keys. deserialize reads asset_url, then passes the same JSON to
 * updateFromJson, so serialized output reads back into an equal entity. updateFromJson changes
 * only the fields whose keys are present, and it adds ids to the preload set without removing any.
 */
package com.draratix.android.sdk.api.data

import app.cache.journal.CacheController
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** Cache state of one downloaded asset and the ids of the ads preloading it. */
class AssetCacheEntity(val assetUrl: String) {
    var cacheComplete = false
    var length = 0L
    var lastCacheDate: String? = null
    var assetCachingFailures = 0
    /**
     * Backed by a ConcurrentHashMap, so ids can be added from several threads, and a repeated id
     * is kept once.
     */
    val adsToPreloadIdSet: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /** Takes the fields present in [json] (the form [serialize] writes); an ad's state adds its id. */
    fun updateFromJson(json: String) {
        val update = JSONObject(json)
        // An ad's state carries its "id", which marks that ad as preloading this asset; a missing
        // or empty id adds nothing.
        update.optString("id").takeIf { it.isNotEmpty() }?.let { adsToPreloadIdSet.add(it) }
        if (update.has(CACHE_COMPLETE)) cacheComplete = update.getBoolean(CACHE_COMPLETE)
        if (update.has(LENGTH)) length = update.getLong(LENGTH)
        // An empty string reads back as null, matching serialize, which writes "" for a null date.
        if (update.has(LAST_CACHE_DATE)) lastCacheDate = update.optString(LAST_CACHE_DATE).takeIf { it.isNotEmpty() }
        if (update.has(FAILURES)) assetCachingFailures = update.getInt(FAILURES)
        update.optJSONArray(PRELOAD_IDS)?.let { ids -> (0 until ids.length()).forEach { adsToPreloadIdSet.add(ids.getString(it)) } }
    }

    companion object {
        private const val ASSET_URL = "asset_url"
        private const val CACHE_COMPLETE = "cache_complete"
        private const val LENGTH = "length"
        private const val LAST_CACHE_DATE = "last_cache_date"
        private const val FAILURES = "asset_caching_failures"
        private const val PRELOAD_IDS = "ads_to_preload_ids"

        fun serialize(entity: AssetCacheEntity): String = JSONObject()
            .put(ASSET_URL, entity.assetUrl)
            .put(CACHE_COMPLETE, entity.cacheComplete)
            .put(LENGTH, entity.length)
            .put(LAST_CACHE_DATE, entity.lastCacheDate ?: "")
            .put(FAILURES, entity.assetCachingFailures)
            .put(PRELOAD_IDS, JSONArray(entity.adsToPreloadIdSet.toList()))
            .toString()

        fun deserialize(json: String, cacheController: CacheController): AssetCacheEntity =
            AssetCacheEntity(JSONObject(json).getString(ASSET_URL)).apply { updateFromJson(json) }
    }
}
