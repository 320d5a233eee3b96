package app.cache.journal

import android.content.Context
import androidx.annotation.VisibleForTesting
import app.bitmap.cache.h
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DiskCacheHelperImpl(@JvmField val context: Context) : DiskCacheHelper {
    @JvmField
    val mutex = Mutex()

    @JvmField
    var cache: h? = null

    @VisibleForTesting
    fun getCacheDirectory(context: Context): File {
        return File("${context.filesDir.path}${File.separator}draratix_cache")
    }

    suspend fun readString(key: String, context: Context): String? =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                ReadStringTask(cache, context, key)
            }
        }

    @Synchronized
    suspend fun writeStream(key: String, stream: InputStream): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                WriteEntryAction(cache, stream, key)
            }
        }

    @Synchronized
    suspend fun remove(key: String): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                ContainsKeyCheck(cache, key)
            }
        }

    @Synchronized
    suspend fun clear(): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                ClearCacheAction(cache)
            }
        }

    @Synchronized
    suspend fun sizeOf(key: String): Long =
        mutex.withLock {
            withContext(Dispatchers.IO) { EntrySizeQuery(cache, key) }
        }

    @Synchronized
    suspend fun open() {
        // open takes no mutex, so calls made before it finishes can still see a null cache.
        withContext(Dispatchers.IO) {
            val cacheDirectory = Companion.getCacheDirectory(context)
            // An IOException leaves cache null instead of propagating, so every later call passes
            // a null cache to its task.
            cache = try {
                h.a(cacheDirectory, 1, 1, 0L)
            } catch (e: IOException) {
                DraraTixLog.e("Unable to create DiskLruCache", e)
                null
            }
            if (cache != null) {
                DraraTixLog.d("DiskLRUCache created successfully")
            }
        }
    }

    @Synchronized
    suspend fun contains(key: String): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                RemoveFromDiskCacheLambda(cache, key)
            }
        }

    // A missing cache counts as true for c(), so the result is then false
    @Synchronized
    suspend fun isEmpty(): Boolean =
        withContext(Dispatchers.IO) {
            !(cache?.c() ?: true)
        }

    /**
     * A null cache makes this a no-op.
     */
    override fun close() {
        cache?.close()
    }

    companion object {
        /**
         * Same path as the instance method. With filesDir "files" and separator "/", it gives
         * "files/draratix_cache".
         */
        fun getCacheDirectory(context: Context): File {
            return File("${context.filesDir.path}${File.separator}draratix_cache")
        }
    }
}
