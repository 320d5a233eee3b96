package com.draratix.android.sdk.analytics

/** Where an ad presentation stands, as named to the core script. */
enum class AdProgressState(val value: String) {
    STARTED("started"),
    COMPLETED("completed")
}
