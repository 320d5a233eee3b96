package app.ad.om

import android.view.View
import app.ad.vast.tracking.VastAd
import app.ad.video.VideoEventListener
import a.c.a.a.a.d.g

/**
 * The SDK's Open Measurement entry point: one ad session at a time.
 */
internal interface OmSession {
    /** The running session's video events, null while none runs. */
    val videoEvents: VideoEventListener?
    fun startAdSession(adView: View, vastAd: VastAd, customData: String): Boolean
    fun registerObstruction(friendlyObstruction: View, purpose: g, description: String?)
    fun endAdSession()
}

internal interface OmAdSession {
    fun startDisplayAdSession(adView: View)
    fun registerFriendlyObstruction(friendlyObstruction: View, purpose: g, description: String?)
    fun endSession()
}
