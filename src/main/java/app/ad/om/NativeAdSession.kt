/*
 * Wraps one Open Measurement ad session for an ad's view. The constructor builds it from the
 * partner, the OM script, the ad's omid verification script urls and the custom data, and
 * mediaEvents is made from that same session. Starting, registering obstructions and ending each
 * assert the main thread before calling into the session.
 */
package app.ad.om

import android.view.View
import app.ad.vast.tracking.VastAd
import a.c.a.a.a.d.a as AdEvents
import a.c.a.a.a.d.c
import a.c.a.a.a.d.g
import a.c.a.a.a.d.j
import a.c.a.a.a.d.l
import a.c.a.a.a.d.m.b
import com.draratix.android.sdk.assert_.ThreadAssert

/**
 * An OM ad session for an ad's view, measured by the ad's omid verification scripts.
 */
internal class NativeAdSession(
    partner: j,
    omJsSource: String,
    vastAd: VastAd,
    customData: String,
    private val threadAssert: ThreadAssert
) : OmAdSession {
    /**
     * Only resources whose apiFramework is exactly "omid" count. Their urls from all verifications
     * are flattened into one list, which may be empty.
     */
    private val session = l.a(
        c(
            partner,
            omJsSource,
            vastAd.getOmidVerifications().flatMap { v -> v.resources.filter { it.apiFramework == "omid" }.map { it.url } },
            customData
        )
    )
    val mediaEvents = b(session)

    override fun startDisplayAdSession(adView: View) {
        threadAssert.runningOnMainThread()
        session.a(adView)
        session.a()
        AdEvents(session).apply {
            a()
            b()
        }
    }

    override fun registerFriendlyObstruction(friendlyObstruction: View, purpose: g, description: String?) {
        threadAssert.runningOnMainThread()
        session.a(friendlyObstruction, purpose, description)
    }

    override fun endSession() {
        threadAssert.runningOnMainThread()
        session.b()
    }
}
