package com.draratix.android.sdk.placement

import androidx.annotation.Keep

/** A placement apps load and show ads through. */
@Keep
interface Placement
