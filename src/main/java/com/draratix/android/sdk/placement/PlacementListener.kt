/*
 * Callbacks that tell an app whether a placement's ad is available or has expired.
 */
package com.draratix.android.sdk.placement

import androidx.annotation.Keep

@Keep
interface PlacementListener {
    fun onAdAvailable(placement: Placement)
    fun onAdNotAvailable(placement: Placement)
    fun onAdExpired(placement: Placement)
}
