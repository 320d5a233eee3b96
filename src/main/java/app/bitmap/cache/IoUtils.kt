/*
 * Recursively empties a directory, deleting subdirectories after emptying them. An unlistable
 * directory or an undeletable file stops the work with IOException, and earlier deletions stay
 * done.
 */
package app.bitmap.cache

import java.io.File
import java.io.IOException

object IoUtils {
    /** Deletes everything inside [dir], keeping [dir] itself. */
    @Throws(IOException::class)
    fun deleteContents(dir: File) {
        val files = dir.listFiles() ?: throw IOException("not a readable directory: $dir")
        for (file in files) {
            if (file.isDirectory) deleteContents(file)
            if (!file.delete()) throw IOException("failed to delete file: $file")
        }
    }
}
