/*
 * Wraps a DiskLruCache held in a nullable field and exposes it through suspend calls. Most
 * operations take the shared mutex, switch to Dispatchers.IO and hand this instance, plus the key,
 * to a helper action that reads the cache field. open has to run first, because until then the
 * field is null. open, isOpen and close do not take the lock. The interface overrides near the end
 * forward to these methods.
 */
package app.cache.journal

import android.content.Context
import androidx.annotation.VisibleForTesting
import app.bitmap.cache.DiskLruCache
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
    var cache: DiskLruCache? = null

    @VisibleForTesting
    fun getCacheDirectory(context: Context): File {
        return File("${context.filesDir.path}${File.separator}draratix_cache")
    }

    suspend fun getFilePath(key: String, context: Context): String? =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                cachedFilePath(cache, context, key)
            }
        }

    suspend fun writeStream(key: String, stream: InputStream): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // The trailing this is the IO coroutine scope, passed as the action's argument.
                WriteEntryAction(this@DiskCacheHelperImpl, key, stream)(this)
            }
        }

    suspend fun remove(key: String): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                removeFromDiskCache(this@DiskCacheHelperImpl, key)
            }
        }

    suspend fun clear(): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                ClearCacheAction(this@DiskCacheHelperImpl)()
            }
        }

    suspend fun sizeOf(key: String): Long =
        mutex.withLock {
            withContext(Dispatchers.IO) { EntrySizeQuery(this@DiskCacheHelperImpl, key)() }
        }

    suspend fun open() {
        withContext(Dispatchers.IO) {
            val cacheDirectory = Companion.getCacheDirectory(context)
            // An IOException leaves cache null instead of propagating, so every later task finds
            // no cache.
            cache = try {
                DiskLruCache.open(cacheDirectory, 1, 1, 0L)
            } catch (e: IOException) {
                DraraTixLog.e("Unable to create DiskLruCache", e)
                null
            }
            if (cache != null) {
                DraraTixLog.d("DiskLRUCache created successfully")
            }
        }
    }

    suspend fun contains(key: String): Boolean =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                ContainsKeyCheck(this@DiskCacheHelperImpl, key)()
            }
        }

    // A missing cache counts as closed, so the result is then false
    suspend fun isOpen(): Boolean =
        withContext(Dispatchers.IO) {
            !(cache?.isClosed() ?: true)
        }

    /** Opens the cache when it is not open; true when it is usable. */
    suspend fun initializeDiskCache(): Boolean {
        // The second isOpen call reports whether open actually produced a usable cache rather than
        // assuming it did.
        if (!isOpen()) open()
        return isOpen()
    }

    override suspend fun initialize() = open()
    override suspend fun clearAll() = clear()
    override suspend fun removeFile(key: String) = remove(key)
    override suspend fun evict(key: String) {
        // contains and remove each take the lock separately, so another locked call can run
        // between the check and the removal.
        if (contains(key)) remove(key)
    }
    override suspend fun writeToFile(key: String, stream: InputStream) = writeStream(key, stream)
    override suspend fun getFileSize(key: String) = sizeOf(key)
    /**
     * A null path is returned as an empty string, so callers must check for empty rather than
     * null.
     */
    override suspend fun resolveFile(key: String, context: Context) = getFilePath(key, context) ?: ""

    /**
     * Runs without the mutex and leaves the field set, so isOpen afterwards depends on the cache's
     * isClosed.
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
