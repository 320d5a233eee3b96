/*
 * Copies an input stream into one disk cache entry for a key, committing only when the copy
 * finishes while the coroutine scope is still active and aborting otherwise. invoke checks that
 * the helper is open, then hands the stream to writeEntry, and the stream is closed on every path.
 * writeEntry opens an editor and streams buffered chunks into value index 0 until input ends or
 * CopyCancelCheck signals a stop. The result is whether the scope was still active when the copy
 * ended.
 */
package app.cache.journal

import app.bitmap.cache.DiskLruCache
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class WriteEntryAction(
    private val helper: DiskCacheHelperImpl,
    private val key: String,
    private val stream: InputStream,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): Boolean {
        if (!helper.isOpen()) {
            // The caller's stream is closed here as well, since nothing will consume it.
            stream.close()
            return false
        }

        return stream.use { writeEntry(it, coroutineScope) }
    }

    @Suppress("NestedBlockDepth")
    private fun writeEntry(inputStream: InputStream, coroutineScope: CoroutineScope): Boolean {
        var entryEditor: DiskLruCache.Editor? = null
        var copied = false

        val copyCompleted = try {
            // A null cache or editor returns false before any copy; the finally block then has no
            // editor to commit or abort.
            entryEditor = helper.cache?.edit(key, -1L) ?: return false

            BufferedOutputStream(entryEditor.newOutputStream(0)).use { stream ->
                val shouldCancel = CopyCancelCheck(
                        input = inputStream,
                        writeCache = this,
                        coroutineScope = coroutineScope
                )

                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var n = inputStream.read(buffer)
                // read returns -1 at end of input, which ends the loop; a read of 0 bytes writes
                // nothing and reads again.
                while (0 <= n && !shouldCancel()) {
                    stream.write(buffer, 0, n)
                    n = inputStream.read(buffer)
                }
                // The copy counts as complete only if the scope is still active after the loop;
                // otherwise copied stays false and the edit is aborted.
                coroutineScope.isActive
            }.also { copied = it }
        } catch (e: Exception) {
            DraraTixLog.e("Unable to finish writing to DiskLruCache with exception: ${e.message}")
            false
        } finally {
            try {
                // Commit runs only after a full copy; an exception or cancellation aborts the
                // edit, so partial data is dropped. A return here overrides copyCompleted.
                if (copied) entryEditor?.commit() else entryEditor?.abort()
                if (entryEditor?.hasErrors == true) {
                    DraraTixLog.e("There was an error during writing to the disk. key: $key")
                    return false
                }
            } catch (e: Exception) {
                DraraTixLog.e("Unable to put to DiskLruCache with exception: ${e.message}")
                try {
                    // Abort is also tried when commit, abort or hasErrors throws.
                    entryEditor?.abort()
                } catch (ignored: IOException) {
                }
                return false
            }
        }

        return copyCompleted
    }
}
