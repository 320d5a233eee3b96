package app.cache.journal

import android.content.Context
import app.bitmap.cache.DiskLruCache
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File

/** The path of the file cached under [key], or null when the cache holds none. */
fun cachedFilePath(cache: DiskLruCache?, context: Context, key: String): String? {
    if (cache == null || cache.isClosed()) return null
    return try {
        cache.get(key)?.use { File(cache.directory, "$key.0").absolutePath }
    } catch (e: Exception) {
        DraraTixLog.e("Failed to read $key from DiskLruCache: ${e.message}")
        null
    }
}
