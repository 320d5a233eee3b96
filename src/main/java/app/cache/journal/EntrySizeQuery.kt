/*
 * Returns the length of value index 0 stored for one key, or 0 when the cache is closed, the
 * lookup throws or the key is absent.
 */
package app.cache.journal

import com.draratix.android.sdk.utility.DraraTixLog

class EntrySizeQuery(
    private val helper: DiskCacheHelperImpl,
    private val key: String,
) {

    suspend operator fun invoke(): Long {
        if (!helper.isOpen()) {
            return 0L
        }

        val entry = try {
            helper.cache?.get(key)
        } catch (e: Exception) {
            DraraTixLog.e("Failed to get key, $key, from DiskLruCache", e)
            null
        } ?: return 0L

        // use closes the snapshot after the length is read.
        return entry.use { it.lengths[0] }
    }
}
