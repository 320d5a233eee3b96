package com.draratix.android.sdk.placement

import androidx.annotation.Keep

/**
 * Kept so code shrinking never strips this callback interface apps implement.
 */
@Keep
interface RewardedPlacementListener : PlacementListener {

    /**
     * Callback to notify you that the current [placement] is rewarded.
     * [rewardName] and [rewardValue] describe the reward.
     */
    fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int)
}
