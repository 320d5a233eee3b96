/*
 * Reports whether the disk cache holds an entry for one key; a closed cache, a thrown lookup or a
 * missing snapshot gives false.
 */
package app.cache.journal

import com.draratix.android.sdk.utility.DraraTixLog

class ContainsKeyCheck(
    private val helper: DiskCacheHelperImpl,
    private val key: String,
) {

    suspend operator fun invoke(): Boolean {
        if (!helper.isOpen()) {
            return false
        }

        val snapshot = try {
            helper.cache?.get(key)
        } catch (e: Exception) {
            DraraTixLog.e("Failed to get from DiskLruCache: ${e.message}")
            return false
        } ?: return false
        // Closed at once, since only the snapshot's presence matters.
        snapshot.close()
        return true
    }
}
