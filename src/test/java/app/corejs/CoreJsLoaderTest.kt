/*
 * Checks the core script loader's fallback order: the bundled asset until a script is saved, the
 * saved script while the build version stays the same, and the bundled asset again once the stored
 * build version differs, which also deletes the saved file. Each step depends on the file and
 * preference state the step before it left behind.
 */
package app.corejs

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreJsLoaderTest {
    @Test
    fun bundledThenSavedThenDroppedOnNewBuildVersion() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val bundled = context.assets.open("sdk_core.min.js").bufferedReader().use { it.readText() }
        val loader = CoreJsLoader(context)
        loader.updateSdkBuildVersion()
        assertEquals(bundled, loader.readCoreJs())

        assertTrue(loader.writeCoreJs("var saved = 1;"))
        loader.updateSdkBuildVersion() // same build: kept
        // A second loader instance still reads the saved text, so the script was persisted and not
        // just held in memory.
        assertEquals("var saved = 1;", CoreJsLoader(context).readCoreJs())

        // Setting the stored version one below the current one makes the next update call see a
        // build change.
        context.getSharedPreferences("draratix_prefs_internal", Context.MODE_PRIVATE).edit()
            .putInt("sdk_build_version", SDK_BUILD_VERSION - 1).commit()
        loader.updateSdkBuildVersion()
        assertFalse(loader.coreJsExists())
        assertEquals(bundled, loader.readCoreJs())
    }
}
