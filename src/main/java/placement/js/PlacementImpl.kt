/*
 * A server-named placement whose load and show calls go through a delegator given at construction
 * or by setController; with no delegator they do nothing and return null. parse reads the name and
 * the type from a JSON string, where a missing name throws and a missing type becomes empty.
 */
package placement.js

import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import org.json.JSONObject

/**
 * A placement named by the server; loading and showing go through its delegator.
 */
class PlacementImpl(
    val name: String,
    var placementType: String = "",
    var delegator: PlacementDelegator? = null
) : Placement {
    var available = false
    var listener: PlacementListener? = null

    interface PlacementDelegator {
        fun loadPlacement(placementName: String)
        fun showPlacement(placementName: String)
    }

    fun setController(placementDelegator: PlacementDelegator) {
        delegator = placementDelegator
    }

    fun loadAd() = delegator?.loadPlacement(name)

    fun showAd() = delegator?.showPlacement(name)

    companion object PlacementImplParser {
        fun parse(placementDelegator: PlacementImpl.PlacementDelegator, placementJsonString: String) =
            JSONObject(placementJsonString).let {
                PlacementImpl(it.getString("name"), it.optString("type"), placementDelegator)
            }
    }
}
