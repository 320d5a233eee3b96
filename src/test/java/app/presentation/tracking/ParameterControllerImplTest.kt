/*
 * Checks that script requests for cache, catalog-frame and tracking parameters are answered. Each
 * answer calls the named callback with the arguments echoed back and the right collectors' JSON.
 * It also checks that the low-power flag comes from the power-save listener.
 */
package app.presentation.tracking

import app.ad.parameters.AdCacheParameterCollector
import app.corejs.idleUntil
import app.corejs.recordingEngine
import app.corejs.scripts
import app.powersave.PowerSaveModeListenerApi
import com.draratix.android.sdk.model.ParameterCollectorIf
import kotlinx.coroutines.MainScope
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParameterControllerImplTest {
    private fun params(key: String) = object : ParameterCollectorIf {
        override suspend fun getParameters() = JSONObject().put(key, 1)
    }

    @Test
    fun scriptParameterRequestsAreAnswered() {
        val engine = recordingEngine(RuntimeEnvironment.getApplication())
        val vast = object : AdCacheParameterCollector {
            override suspend fun getParameters() = JSONObject().put("vast", 1)
        }
        // The same vast collector is passed in two argument positions.
        val controller = ParameterControllerImpl(
            engine, params("base"), vast, params("mraid"), vast,
            object : PowerSaveModeListenerApi { override val isLowPowerEnabled = true },
            MainScope()
        )
        controller.getCacheParams("ctx", null, "cacheCb")
        controller.getCatalogFrameParams("p1", "frameCb")
        controller.getTrackingParams("p1", "t1", "trackCb")
        // Waits for exactly three scripts; their order is expected to follow the call order.
        assertTrue(idleUntil { engine.scripts.size == 3 })
        // The cache answer merges the vast and mraid collectors' keys, while the frame and
        // tracking answers carry only the base collector's keys.
        assertEquals("cacheCb(\"ctx\", {\"vast\":1,\"mraid\":1})", engine.scripts[0])
        assertEquals("frameCb(\"p1\", {\"base\":1})", engine.scripts[1])
        assertEquals("trackCb(\"p1\", \"t1\", {\"base\":1})", engine.scripts[2])
        assertTrue(controller.getIsLowPowerEnabled())
    }
}
