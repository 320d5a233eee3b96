/*
 * Manages disk-cached files by key: initializing, writing from a stream, reading sizes and
 * resolving a key to a path for a context. It also removes or evicts single files, clears
 * everything and closes.
 */
package app.cache.journal

import android.content.Context
import java.io.Closeable
import java.io.InputStream

interface DiskCacheHelper : Closeable {
    suspend fun initialize()
    suspend fun clearAll(): Boolean
    suspend fun removeFile(key: String): Boolean
    suspend fun evict(key: String)
    suspend fun writeToFile(key: String, stream: InputStream): Boolean
    suspend fun getFileSize(key: String): Long
    suspend fun resolveFile(key: String, context: Context): String
}
