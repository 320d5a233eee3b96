/*
 * Runs one series of tracking calls in a single main-scope coroutine and checks the scripts the
 * controller sends. Exactly three are expected: the start-tracking call with the viewing id and
 * offer type, one progress update and one closed action, each tagged with the viewing id.
 */
package app.presentation.tracking

import app.corejs.recordingEngine
import app.corejs.scripts
import com.draratix.android.sdk.analytics.AdClosedAction
import com.draratix.android.sdk.analytics.AdProgressState
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.corejs.idleUntil

@RunWith(RobolectricTestRunner::class)
class AdTrackingControllerTest {
    @Test
    fun sendsStartStateAndClosedActionOnce() {
        val engine = recordingEngine(RuntimeEnvironment.getApplication())
        val tracking: AdProgressTracking = AdTrackingController(engine, "d1", "u1", "vast")
        MainScope().launch {
            tracking.updateAdProgressState(AdProgressState.STARTED) // before start: no viewing id
            tracking.startAdProgressTracking("v1")
            tracking.updateAdProgressState(AdProgressState.COMPLETED)
            tracking.updateAdClosedAction(AdClosedAction.NATIVE_CLOSE_BUTTON)
            // A second closed action is expected to be ignored; only the first is reported.
            tracking.updateAdClosedAction(AdClosedAction.UNKNOWN)
            // This STARTED after completion must not produce a script either, since the count has
            // to stay at three.
            tracking.updateAdProgressState(AdProgressState.STARTED)
        }
        // Waiting for three scripts and then requiring exactly three makes any extra script fail
        // the test.
        assertTrue(idleUntil { engine.scripts.size >= 3 })
        assertEquals(3, engine.scripts.size)
        assertTrue(engine.scripts[0].startsWith("HYPRPresentationController.startAdProgressTracking({ 'viewingID': 'v1',"))
        assertTrue(engine.scripts[0].contains("'offerType':'vast'"))
        assertEquals("HYPRPresentationController.updateAdProgressState('completed', 'v1')", engine.scripts[1])
        assertEquals("HYPRPresentationController.updateAdClosedAction('native_close_button', 'v1')", engine.scripts[2])
    }
}
