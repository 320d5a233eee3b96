/*
 * Gathers user, device, screen and app details into one JSON object for requests. The advertising
 * id is added only after fetchGaid has read it successfully.
 */
package app.ad.parameters

import android.content.Context
import android.os.Build
import app.bitmap.cache.fetchAdvertisingId
import app.bitmap.cache.GaidResult
import app.corejs.SDK_BUILD_VERSION
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import java.util.Locale
import org.json.JSONObject

/** The device and user parameters sent with the script's requests. */
class DeviceParameterCollector(
    private val context: Context,
    private val distributorId: String,
    private val userId: String,
    private val threadAssert: ThreadAssert
) : ParameterCollectorIf {

    /**
     * Volatile, so a value written by fetchGaid is seen by later getParameters calls on other
     * threads. It starts as GaidFailure, so the gaid fields are left out until a read succeeds.
     */
    @Volatile
    private var gaid: GaidResult = GaidResult.GaidFailure

    /** Reads the advertising id once the device can give it. */
    suspend fun fetchGaid(context: Context) {
        // fetchAdvertisingId never throws. A failed read stores GaidFailure, which drops the gaid
        // fields again.
        gaid = fetchAdvertisingId(context)
    }

    override suspend fun getParameters(): JSONObject {
        val metrics = context.resources.displayMetrics
        return JSONObject().apply {
            put("distributorid", distributorId)
            put("uid", userId)
            put("sdk_version", SDK_BUILD_VERSION)
            put("device_os_version", Build.VERSION.RELEASE)
            put("device_model", Build.MODEL)
            put("device_manufacturer", Build.MANUFACTURER)
            put("locale", Locale.getDefault().toString())
            put("screen_width", metrics.widthPixels)
            put("screen_height", metrics.heightPixels)
            // Density is a Float; it is widened to Double because JSONObject.put has no float
            // overload.
            put("screen_density", metrics.density.toDouble())
            put("app_bundle", context.packageName)
            (gaid as? GaidResult.GaidSuccess)?.let {
                put("gaid", it.gaid)
                put("is_limit_ad_tracking", it.isLimitAdTrackingEnabled)
            }
        }
    }
}
