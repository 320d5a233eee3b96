package placement.js

import com.draratix.android.sdk.placement.Placement

/**
 * Placements known to the SDK and the calls the core script makes about them.
 */
interface PlacementBridgeApi {
    val placements: Set<PlacementImpl>
    fun updatePlacements(placementsJsonString: String, placementDelegator: PlacementImpl.PlacementDelegator)
    fun getPlacement(placementName: String): Placement
    fun loadAd(placementName: String)
    fun onAdCleared(placementName: String)
    fun onAdExpired(placementName: String)
    fun onLoadAdFailure(placementName: String, error: String)
    fun onLoadAdSuccess(placementName: String, hasAdInPool: Boolean)
}
