/*
 * Reads the device's advertising id and limit-ad-tracking flag through Play Services'
 * AdvertisingIdClient. Every failure becomes GaidFailure after a debug log line.
 */
package app.bitmap.cache

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Never throws. Any failure to read the advertising ID, including Play Services being absent or
 * not linked, becomes GaidFailure.
 */
suspend fun fetchAdvertisingId(context: Context): GaidResult {
    val adInfo: AdvertisingIdClient.Info? =
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            DraraTixLog.d("Google Play Services not available on device.")
            null
        } catch (e: NoClassDefFoundError) {
            DraraTixLog.d("Google Play Services not linked.")
            null
        } catch (e: Throwable) {
            DraraTixLog.d("There was a problem retrieving GAID: $e ")
            null
        }

    return if (adInfo == null) { GaidResult.GaidFailure }
        else { GaidResult.GaidSuccess(adInfo.id, adInfo.isLimitAdTrackingEnabled) }
}
