/*
 * Robolectric tests of ad measurement sessions. The first checks that a controller built on
 * locally served core scripts starts a session once, refuses a second start, and can start again
 * after endAdSession. The second sends video events before, during and after a session and checks
 * the recorded list.
 */
package app.ad.om

import a.c.a.a.a.d.c
import a.c.a.a.a.d.g
import a.c.a.a.a.d.j
import a.c.a.a.a.d.l
import a.c.a.a.a.d.m.b
import android.view.View
import app.ad.vast.tracking.VastAd
import app.corejs.idleUntil
import app.corejs.serveCoreScripts
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.network.HttpNetworkController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OmSessionControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One verification resource, so the session has a script to load.
     */
    private val vastAd = VastAd.parseString("""{"Ad":{"AdVerifications":[{"JavaScriptResources":[
        {"value":"http://127.0.0.1/verify.js","apiFramework":"omid","browserOptional":true}]}]}}""")!!

    @Test
    fun sessionStartsOnceMeasuresTheAdViewAndEnds() {
        val base = serveCoreScripts()
        val om = OmSessionController.create(app, "draratix", "1.0", "$base/omsdk.js", HttpNetworkController(app), DefaultThreadAssert())
        val adView = View(app)
        // The first start is awaited through idleUntil; a second start before endAdSession returns
        // false.
        assertTrue(idleUntil { om.startAdSession(adView, vastAd, "custom") })
        assertFalse(om.startAdSession(adView, vastAd, "custom"))
        om.registerObstruction(View(app), g.CLOSE_AD, "close button")
        om.endAdSession()
        assertTrue(om.startAdSession(adView, vastAd, "again"))
    }

    @Test
    fun videoEventsArePublishedOnlyWhileTheSessionRuns() {
        a.c.a.a.a.a.a.a(app)
        val session = l.a(c(j("draratix", "1.0"), "/* om */", listOf(), null))
        val events = OmVideoEvents(b(session), 1f, 0.5f, DefaultThreadAssert())
        // Sent before the session runs, so it is expected to leave the list empty.
        events.notifyFirstQuartile()
        assertTrue(session.e.b.isEmpty())
        session.a(View(app))
        session.a()
        events.notifyStart()
        events.notifyMidpoint()
        events.notifyAdUserInteraction()
        session.b()
        events.notifyComplete()
        // The expected list lacks firstQuartile and complete, the events sent before sessionStart
        // and after sessionFinish appear.
        assertEquals(listOf("sessionStart", "start", "midpoint", "adUserInteraction:CLICK", "sessionFinish"), session.e.b)
    }
}
