/*
 * Looks up a placement by name when the script reports a reward.
 */
package app.presentation

import com.draratix.android.sdk.placement.Placement

internal interface SdkDelegator {
    fun getPlacement(placementName: String): Placement
}
