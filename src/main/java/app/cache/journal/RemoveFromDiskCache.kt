/*
 * Removes key from the helper's disk cache, giving false when initialization fails, the cache is
 * null, or removal throws IOException.
 */
package app.cache.journal

import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException

suspend fun removeFromDiskCache(
    helper: DiskCacheHelperImpl,
    key: String
): Boolean {
    return if (!helper.initializeDiskCache()) { false }
        else {
            try {
                helper.cache?.remove(key) ?: false
            } catch (e: IOException) {
                DraraTixLog.e("Exception removing $key from disk cache", e)
                false
            }
        }
}
