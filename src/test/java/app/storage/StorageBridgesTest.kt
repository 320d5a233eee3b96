/*
 * Checks the two storage bridges the script uses. LocalStorage keeps items across instances and
 * returns false for the ad id opt-out until it is set. SharedDataController answers
 * shared-preference lookups as JSON with a value field. It notifies a script monitor when a
 * watched key changes, until it is released.
 */
package app.storage

import app.corejs.idleUntil
import app.corejs.recordingEngine
import app.corejs.scripts
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import android.os.Looper
import kotlinx.coroutines.MainScope
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageBridgesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = recordingEngine(context)

    @Test
    fun localStorageKeepsItemsAndDefaultsOptOut() {
        val storage = LocalStorage(context, engine)
        // The opt-out key reads as false before anything is stored, while other keys read as null.
        assertEquals("false", storage.getItem("ad_id_opted_out"))
        assertNull(storage.getItem("k"))
        storage.setItem("k", "v")
        storage.setItem("ad_id_opted_out", "true")
        // A new instance sees the item, so it is persisted and not only held in memory.
        assertEquals("v", LocalStorage(context, engine).getItem("k"))
        assertEquals("true", storage.getItem("ad_id_opted_out"))
    }

    @Test
    fun sharedValuesAnswerAndMonitorsAreNotified() {
        val prefs = createPreferences(context)
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        val controller = SharedDataController(context, engine, MainScope(), DefaultThreadAssert())
        assertEquals(1, JSONObject(controller.getSharedValue("IABTCF_gdprApplies")).getInt("value"))
        assertTrue(JSONObject(controller.getSharedValue("missing")).isNull("value"))
        Thread.sleep(300) // the listener is registered on an IO thread

        controller.monitorSharedValue("gdprListener", "IABTCF_TCString")
        // Another key changes in the same commit, but only the watched key is expected to notify.
        prefs.edit().putString("other", "x").putString("IABTCF_TCString", "abc").commit()
        assertTrue(idleUntil { engine.scripts.isNotEmpty() })
        // The monitor name is called with onValueChanged and a JSON object holding the key and the
        // value.
        assertEquals(listOf("gdprListener.onValueChanged({\"key\":\"IABTCF_TCString\",\"value\":\"abc\"});"), engine.scripts)

        // After release, later changes are expected not to reach the script, so the script count
        // stays at one.
        controller.release()
        prefs.edit().putString("IABTCF_TCString", "def").commit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, engine.scripts.size)
    }
}
