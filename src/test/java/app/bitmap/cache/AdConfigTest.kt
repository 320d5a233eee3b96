/*
 * Checks AdConfig's static helpers: hashing, URL-scheme test, timestamp format, screen
 * orientation, storage permission and the connection-error message. It also checks how
 * getOptionalUrl validates and reports JSON URLs, and how the advertising ID is read by
 * fetchAdvertisingId and by DeviceParameterCollector. Robolectric shadows supply the permission
 * grant, the active-network state and the secure settings the helpers read, so each helper is
 * checked before and after that state changes.
 */
package app.bitmap.cache

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.provider.Settings
import app.ad.parameters.DeviceParameterCollector
import com.draratix.android.R
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdConfigTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun helpersGiveTheirResults() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", AdConfig.md5Hash("hello"))
        // The scheme check must ignore case ("HTTPS") and accept "about" besides http(s), while
        // "ftp" is rejected.
        assertTrue(AdConfig.isHttpScheme("HTTPS") && AdConfig.isHttpScheme("about"))
        assertFalse(AdConfig.isHttpScheme("ftp"))
        // The timestamp must be UTC to the second with a literal Z and no fractional seconds.
        assertTrue(AdConfig.getIsoTimestamp().matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AdConfig.getScreenOrientation(activity))

        // The permission check is false until the shadow application grants
        // WRITE_EXTERNAL_STORAGE.
        assertFalse(AdConfig.hasWriteStoragePermission(context))
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(AdConfig.hasWriteStoragePermission(context))

        // With the default shadow network present, the display-error string is returned. After the
        // active network is cleared, the no-internet string is returned instead.
        assertEquals(context.getString(R.string.draratix_ad_display_error), AdConfig.getConnectionErrorMessage(context))
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(context.getString(R.string.draratix_no_internet_error_message), AdConfig.getConnectionErrorMessage(context))
    }

    @Test
    fun optionalUrlFallsBackAndReportsOnlyInvalidOnes() {
        val reports = mutableListOf<String>()
        // Records "type message" for each report so the test can check exactly which calls
        // reported and with which wording.
        val errors = object : ClientErrorControllerIf {
            override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) {
                reports += "$draraTixErrorType $errorMessage"
            }
        }
        // Four cases: a valid URL, a string with no scheme, an http URL containing a space, and an
        // empty value.
        val json = JSONObject().put("ok", "https://a.test/x").put("bad", "nota url").put("chars", "http://a.test/a b").put("empty", "")
        assertEquals("https://a.test/x", AdConfig.getOptionalUrl(json, "ok", "d", true, errors))
        // A missing key and an empty value both fall back to the default without any report.
        assertEquals("d", AdConfig.getOptionalUrl(json, "missing", "d", true, errors))
        assertEquals("d", AdConfig.getOptionalUrl(json, "empty", "d", true, errors))
        // With the fourth argument false, an invalid URL still falls back but nothing is reported,
        // as the empty-list check below confirms.
        assertEquals("d", AdConfig.getOptionalUrl(json, "bad", "d", false, errors))
        assertTrue(reports.isEmpty())
        // With reporting on, the two bad values give two different messages: "is invalid" for the
        // unparseable one and "contains invalid characters" for the one with a space.
        assertEquals("d", AdConfig.getOptionalUrl(json, "bad", "d", true, errors))
        assertEquals("d", AdConfig.getOptionalUrl(json, "chars", "d", true, errors))
        assertEquals(
            listOf("HYPRErrorTypeJSONParsingFailure URL for bad is invalid", "HYPRErrorTypeJSONParsingFailure URL for chars contains invalid characters"),
            reports
        )
    }

    @Test
    fun advertisingIdIsReadOrFails() = runBlocking {
        // Before any secure setting is written, the lookup yields GaidFailure.
        assertTrue(fetchAdvertisingId(context) is GaidResult.GaidFailure)
        // The collector is built before the ID is stored, so the later fetchGaid shows the ID is
        // read when fetchGaid is called, not at construction.
        val collector = DeviceParameterCollector(context, "d1", "u1", DefaultThreadAssert())
        // fetchAdvertisingId is expected to read these two secure-setting keys; limit_ad_tracking
        // set to 1 yields isLimitAdTrackingEnabled true.
        Settings.Secure.putString(context.contentResolver, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d")
        Settings.Secure.putInt(context.contentResolver, "limit_ad_tracking", 1)
        val gaid = fetchAdvertisingId(context) as GaidResult.GaidSuccess
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", gaid.gaid)
        assertTrue(gaid.isLimitAdTrackingEnabled)

        // fetchGaid stores the ID, which getParameters then exposes under "gaid".
        collector.fetchGaid(context)
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", collector.getParameters().getString("gaid"))
    }
}
