package app.cache.journal

import app.bitmap.cache.IoUtils
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException

class ClearCacheAction(
    private val helper: DiskCacheHelperImpl,
) {

    suspend operator fun invoke(): Boolean {
        // When isOpen() is false, nothing is cleared: the helper is reopened and false is
        // returned.
        if (!helper.isOpen()) {
            helper.open()
            return false
        }

        try {
            helper.cache?.flush()
            // Close the cache and wipe everything in its directory
            helper.cache?.let {
                it.close()
                IoUtils.deleteContents(it.directory)
            }
            helper.cache?.close()
            DraraTixLog.d("DiskLRUCache cleared")
            helper.open()
            return true
        } catch (e: IOException) {
            DraraTixLog.e("Exception clearing DiskLruCache", e)
        }
        // Reached only after an IOException, so the helper is reopened on every path.
        helper.open()
        return false
    }
}
