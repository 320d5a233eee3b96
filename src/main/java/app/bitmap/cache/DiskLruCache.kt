/*
 * open checks a version file, then rebuilds the entries and the total size from the files already
 * on disk. Each entry has at most one Editor, whose streams write .tmp files. Every commit or
 * abort ends in completeEdit, which promotes or discards those files, updates size and trims. The
 * cache's instance methods lock on the instance.
 */
package app.bitmap.cache

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Disk cache of [valueCount] files per key ("key.index"), written through an [Editor] and made
 * visible by rename on commit. Least recently used entries go first when [maxSize] (> 0) is passed.
 */
class DiskLruCache private constructor(
    val directory: File,
    private val valueCount: Int,
    private val maxSize: Long
) : Closeable {
    /**
     * accessOrder is true, so each lookup or insert moves the key to the end. The first entry is
     * therefore the least recently used, and trimToSize removes it first.
     */
    private val entries = LinkedHashMap<String, Entry>(0, 0.75f, true)
    private var size = 0L
    /**
     * Handed to an entry on each successful commit. It is not rebuilt on open, so entries read
     * from disk keep 0, the same number the first commit after open gets.
     */
    private var nextSequenceNumber = 0L
    private var closed = false

    /**
     * readable turns true once a commit or a file on disk gives the entry a value. currentEditor
     * is the single editor allowed at a time.
     */
    internal inner class Entry(val key: String) {
        val lengths = LongArray(valueCount)
        var readable = false
        var sequenceNumber = 0L
        var currentEditor: Editor? = null
        fun clean(i: Int) = File(directory, "$key.$i")
        fun dirty(i: Int) = File(directory, "$key.$i.tmp")
    }

    class Snapshot internal constructor(val sequenceNumber: Long, val lengths: LongArray) : Closeable {
        override fun close() {}
    }

    inner class Editor internal constructor(private val entry: Entry) {
        var hasErrors = false
            private set

        /**
         * Only the entry's current editor may open streams, and mkdirs recreates the directory if
         * it was deleted.
         */
        fun newOutputStream(index: Int): OutputStream = synchronized(this@DiskLruCache) {
            check(entry.currentEditor == this)
            directory.mkdirs()
            // Every write, flush and close swallows IOException and sets hasErrors instead, so the
            // caller sees the failure only at commit.
            object : FilterOutputStream(FileOutputStream(entry.dirty(index))) {
                override fun write(b: Int) = guard { out.write(b) }
                override fun write(b: ByteArray, off: Int, len: Int) = guard { out.write(b, off, len) }
                override fun flush() = guard { out.flush() }
                override fun close() = guard { out.close() }
            }
        }

        private fun guard(block: () -> Unit) = try { block() } catch (e: IOException) { hasErrors = true }

        @Throws(IOException::class)
        fun commit() {
            // With errors, completeEdit discards the .tmp files and remove then deletes the old
            // clean value too. A failed write therefore leaves no entry for the key.
            completeEdit(entry, this, !hasErrors)
            if (hasErrors) remove(entry.key)
        }

        @Throws(IOException::class)
        fun abort() = completeEdit(entry, this, false)
    }

    @Synchronized
    fun get(key: String): Snapshot? {
        checkNotClosed()
        val entry = entries[key]?.takeIf { it.readable } ?: return null
        // A clean file deleted outside the cache also makes get return null, though the entry
        // stays in the map.
        if ((0 until valueCount).any { !entry.clean(it).exists() }) return null
        return Snapshot(entry.sequenceNumber, entry.lengths.copyOf())
    }

    /** Edits [key]; with [expectedSequenceNumber] other than -1 the entry must still be that version. */
    @Synchronized
    fun edit(key: String, expectedSequenceNumber: Long): Editor? {
        checkNotClosed()
        val entry = entries[key]
        // For example, expecting 3 while the entry is at 4, or absent, returns null; -1 skips the
        // check.
        if (expectedSequenceNumber != -1L && entry?.sequenceNumber != expectedSequenceNumber) return null
        val e = entry ?: Entry(key).also { entries[key] = it }
        // A new key gets its entry at once, so a second edit of it before completion sees the
        // editor and gets null.
        if (e.currentEditor != null) return null
        return Editor(e).also { e.currentEditor = it }
    }

    @Synchronized
    private fun completeEdit(entry: Entry, editor: Editor, success: Boolean) {
        check(entry.currentEditor == editor)
        for (i in 0 until valueCount) {
            val dirty = entry.dirty(i)
            // An index this edit never wrote keeps its previous clean file and length.
            if (success && dirty.exists()) {
                val clean = entry.clean(i)
                clean.delete()
                if (!dirty.renameTo(clean)) throw IOException("rename failed: $dirty")
                // size moves by the difference in length: 100 bytes replacing 40 adds 60.
                size += clean.length() - entry.lengths[i]
                entry.lengths[i] = clean.length()
            } else {
                dirty.delete()
            }
        }
        entry.currentEditor = null
        if (success) {
            entry.readable = true
            entry.sequenceNumber = nextSequenceNumber++
        } else if (!entry.readable) {
            entries.remove(entry.key)
        }
        trimToSize()
    }

    @Synchronized
    @Throws(IOException::class)
    fun remove(key: String): Boolean {
        checkNotClosed()
        val entry = entries[key]
        if (entry == null || entry.currentEditor != null) return false
        for (i in 0 until valueCount) {
            val file = entry.clean(i)
            if (file.exists() && !file.delete()) throw IOException("failed to delete $file")
            size -= entry.lengths[i]
        }
        entries.remove(key)
        return true
    }

    @Synchronized
    fun size(): Long = size

    @Synchronized
    fun isClosed(): Boolean = closed

    @Synchronized
    fun flush() {
        checkNotClosed()
        trimToSize()
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // The values are copied first because abort, through completeEdit, may remove entries from
        // the map during the loop.
        entries.values.toList().forEach { it.currentEditor?.abort() }
        // closed is set only after the aborts, because completeEdit's trim calls remove, which
        // fails on a closed cache.
        closed = true
    }

    private fun trimToSize() {
        // Stops once size fits, when maxSize is 0 or less, or when every remaining entry has an
        // editor.
        while (maxSize > 0 && size > maxSize) {
            entries.values.firstOrNull { it.currentEditor == null }?.let { remove(it.key) } ?: return
        }
    }

    private fun checkNotClosed() = check(!closed) { "cache is closed" }

    private fun readEntries() {
        directory.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach { file ->
            if (file.name.endsWith(".tmp")) {
                // At open no edit is in progress, so any .tmp file is a leftover and is deleted.
                file.delete()
                return@forEach
            }
            // Files without a numeric suffix, such as the version file journal, are skipped. A
            // name like "a.b.1" gives key "a.b" and index 1.
            val index = file.name.substringAfterLast('.', "").toIntOrNull() ?: return@forEach
            if (index !in 0 until valueCount) return@forEach
            val entry = entries.getOrPut(file.name.substringBeforeLast('.')) { Entry(file.name.substringBeforeLast('.')) }
            entry.readable = true
            entry.lengths[index] = file.length()
            size += file.length()
        }
    }

    companion object {
        private const val VERSION_FILE = "journal"

        /** Opens the cache in [directory]; files written under other versions are dropped. */
        @JvmStatic
        @Throws(IOException::class)
        fun open(directory: File, appVersion: Int, valueCount: Int, maxSize: Long): DiskLruCache {
            // versions holds the app version and the value count, for example "3 2". A mismatch
            // wipes the directory, including the old version file.
            require(valueCount > 0) { "valueCount <= 0" }
            val versionFile = File(directory, VERSION_FILE)
            val versions = "$appVersion $valueCount"
            if (versionFile.exists() && versionFile.readText() != versions) IoUtils.deleteContents(directory)
            directory.mkdirs()
            versionFile.writeText(versions)
            return DiskLruCache(directory, valueCount, maxSize).apply { readEntries() }
        }
    }
}
