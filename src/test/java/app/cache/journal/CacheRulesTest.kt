/*
 * Checks DiskCacheHelperImpl's write, size, path, evict and close behaviour, then CacheManager's
 * journal load. A journal entry whose file is missing keeps its state. A file left on disk without
 * a journal is removed. Each CacheManager load runs on MainScope, so the test pumps the main
 * looper until the load job finishes.
 */
package app.cache.journal

import android.content.Context
import app.bitmap.cache.CacheJournal
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.network.HttpNetworkController
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CacheRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun evictRemovesEntryAndClosedCacheRefusesWork() = runBlocking {
        val helper = DiskCacheHelperImpl(context).apply { initialize() }
        assertTrue(helper.writeToFile("k1", "abc".byteInputStream()))
        assertTrue(helper.contains("k1"))
        assertEquals(3L, helper.getFileSize("k1"))
        // The stored file name is the key plus ".0".
        assertTrue(helper.resolveFile("k1", context).endsWith("k1.0"))
        helper.evict("k1")
        // After eviction the size reads 0 and the path resolves to an empty string.
        assertEquals(0L, helper.getFileSize("k1"))
        assertEquals("", helper.resolveFile("k1", context))
        // The stream yields three bytes and then throws, so writeToFile returns false and leaves
        // no entry behind (size 0).
        var left = 3
        assertFalse(helper.writeToFile("k1", object : InputStream() {
            override fun read() = if (left-- > 0) 'a'.code else throw IOException("cut")
        }))
        assertEquals(0L, helper.getFileSize("k1"))

        assertTrue(helper.writeToFile("k2", "abcd".byteInputStream()))
        // Once closed, the helper refuses new writes, reports 0 for k2 and refuses clearAll. The
        // later size of 4 shows k2's data survived both.
        helper.close()
        assertFalse(helper.writeToFile("k3", "x".byteInputStream()))
        assertEquals(0L, helper.getFileSize("k2"))
        assertFalse(helper.clearAll())
        assertEquals(4L, helper.getFileSize("k2"))
    }

    @Test
    fun journalLoadKeepsStateWithoutFilesAndClearsFilesWithoutState() {
        val scope = MainScope()
        // Builds a manager on the shared MainScope and starts loadCacheJournal there. Because
        // MainScope runs on the test thread's main looper, waitUntil must pump the looper for the
        // job to finish.
        fun load(): CacheManager {
            val cm = CacheManager(RecordingErrors(), context, HttpNetworkController(context), scope = scope, assert = DefaultThreadAssert())
            val job = scope.async { cm.loadCacheJournal() }
            waitUntil { job.isCompleted }
            return cm
        }
        // A completed asset linked to ad1 is written only to the asset journal, with no file on
        // disk, and the load is expected to keep it complete.
        val asset = AssetCacheEntity("http://127.0.0.1/a.mp4").apply { cacheComplete = true; adsToPreloadIdSet.add("ad1") }
        runBlocking {
            CacheJournal("draratix_cache_journal_internal_asset", RecordingErrors())
                .writeJournal(context, JSONObject().put("a", AssetCacheEntity.serialize(asset)).toString())
        }
        assertTrue(load().findAssetByAdId("ad1")!!.cacheComplete)

        runBlocking {
            // Leaves a cache file with no journal entry; the next load deletes it.
            DiskCacheHelperImpl(context).apply { initialize(); writeToFile("orphan", "data".byteInputStream()); close() }
            CacheJournal("draratix_cache_journal_internal_asset", RecordingErrors()).deleteJournal(context)
        }
        load()
        assertFalse(DiskCacheHelperImpl.getCacheDirectory(context).resolve("orphan.0").exists())
    }
}
