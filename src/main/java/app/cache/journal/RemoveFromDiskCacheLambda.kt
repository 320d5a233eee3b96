package app.cache.journal

import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException

suspend fun RemoveFromDiskCacheLambda(
    coroutine: DiskCacheHelperImpl,
    key: String
): Boolean {
    // Returns false when the cache can't be initialized, is null, or the removal throws
    // IOException.
    val result: Boolean =
        if (!coroutine.initializeDiskCache()) { false }
        else {
            val diskCache = coroutine.cache
            try {
                diskCache?.remove(key) ?: false
            } catch (e: IOException) {
                DraraTixLog.e("Exception removing $key from disk cache", e)
                false
            }
        }
    return result
}
