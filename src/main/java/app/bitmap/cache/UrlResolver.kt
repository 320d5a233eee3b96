package app.bitmap.cache

import android.webkit.URLUtil
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import org.json.JSONObject

/** URL helpers of the caches: asset keys, optional URLs, storage and playability. */
internal object UrlResolver {
    fun availableStorage(): Long = AdConfig.getAvailableInternalStorage()

    /** The disk cache key of an asset url. */
    fun assetKey(url: String): String = AdConfig.md5Hash(url)

    fun resolveUrl(
        json: JSONObject,
        key: String,
        defaultValue: String?,
        reportErrorIfInvalidOrEmpty: Boolean,
        clientErrorController: ClientErrorControllerIf
    ): String? = AdConfig.getOptionalUrl(json, key, defaultValue, reportErrorIfInvalidOrEmpty, clientErrorController)

    fun canPlayMediaFile(mediaFilePath: String): Boolean = AdConfig.canPlayMediaFile(mediaFilePath)
}

internal fun String.isValidUrl(): Boolean = URLUtil.isValidUrl(this)
