/*
 * Checks that ConsentController creates the script-side controller on init and, on a change,
 * stores the new status at once and forwards it as a script call. UNKNOWN reads back as 0 and
 * GIVEN as 2. The script calls run later on MainScope, so the test pumps with idleUntil until both
 * recorded scripts appear, in order.
 */
package app.consent

import org.robolectric.RuntimeEnvironment
import app.corejs.idleUntil
import app.corejs.recordingEngine
import app.corejs.scripts
import com.draratix.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentControllerTest {
    @Test
    fun consentChangeReachesScriptAndIsReadBack() {
        val engine = recordingEngine(RuntimeEnvironment.getApplication())
        val controller = ConsentController(engine, ConsentStatus.CONSENT_STATUS_UNKNOWN, MainScope())
        controller.init()
        assertEquals(0, controller.getConsentStatus())

        controller.onConsentChanged(ConsentStatus.CONSENT_GIVEN)
        // read back at once, before the script call has run
        assertEquals(2, controller.getConsentStatus())
        assertTrue(idleUntil { engine.scripts.size == 2 })
        assertEquals("const HYPRConsentController = new ConsentController();", engine.scripts[0])
        assertEquals("HYPRConsentController.consentStatusChanged(2)", engine.scripts[1])
    }
}
