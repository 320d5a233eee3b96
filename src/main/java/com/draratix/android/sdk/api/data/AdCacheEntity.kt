package com.draratix.android.sdk.api.data

import app.cache.journal.CacheController
import org.json.JSONObject

/** Cache state of one preloaded vast ad: the state the script committed plus its urls. */
class AdCacheEntity(val adId: String, private val cacheController: CacheController) {
    private var state = JSONObject()
    var url: String? = null
    var mediaAssetURL: String? = null

    /** Merges the state the script sent into this entity. */
    fun updateFromJson(json: String) {
        val update = JSONObject(json)
        update.keys().forEach { state.put(it, update.get(it)) }
        update.optString(VAST_TAG_URL).takeIf { it.isNotEmpty() }?.let { url = it }
        update.optString(MEDIA_ASSET_URL).takeIf { it.isNotEmpty() }?.let { mediaAssetURL = it }
    }

    /** The state with its urls and the cache state of the ad's asset. */
    fun toJSONString(): String = JSONObject(state.toString()).apply {
        put("id", adId)
        put(VAST_TAG_URL, url ?: JSONObject.NULL)
        put(MEDIA_ASSET_URL, mediaAssetURL ?: JSONObject.NULL)
        cacheController.findAssetByAdId(adId)?.let { put(ASSET, JSONObject(AssetCacheEntity.serialize(it))) }
    }.toString()

    companion object {
        private const val VAST_TAG_URL = "vast_tag_url"
        private const val MEDIA_ASSET_URL = "media_asset_url"
        private const val ASSET = "asset"

        fun deserialize(json: String, cacheController: CacheController): AdCacheEntity =
            AdCacheEntity(JSONObject(json).getString("id"), cacheController).apply {
                updateFromJson(json)
                state.remove(ASSET)
            }
    }
}
