/*
 * The script's calls cache and commit vast offers and hand over mraid offers with their auction id
 * and frame params. Others preload images, or remove, reset and retrieve offers.
 */
package app.cache.journal

/** Calls the preload script makes into the native vast cache. */
interface VastPreloadBridge {
    fun cacheVastAssetForOffer(adId: String, assetURL: String, cancelExistingDownloads: Boolean)
    fun commitVastOffer(adState: String, adId: String)
    fun onMraidOfferToPreload(adJSONString: String, placementName: String, auctionId: Long, catalogFrameParams: String)
    fun preloadPortraitImage(portraitUrl: String, height: Int, width: Int, fillScreenWidth: Boolean)
    fun preloadUIImage(url: String, height: Int, width: Int, scale: Float, tiled: Boolean, x: Int, y: Int)
    fun removeVastOffer(adId: String)
    fun resetVastCache(): Boolean
    fun retrieveVastOffer(adToPreload: String)
}
