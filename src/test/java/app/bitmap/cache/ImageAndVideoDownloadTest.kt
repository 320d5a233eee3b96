/*
 * Runs ImageCache, PictureDownloader with MediaStoreImageSaver, and VideoDownloader against a
 * LoopbackServer whose hit counts show when a cache layer spared a request. NATIVE graphics mode
 * makes Bitmap encoding and decoding real, so the served PNG decodes to true dimensions. The
 * MediaStore checks read the insert and update statements recorded by the shadow content resolver.
 * The video tests change the registered free space between downloads to show which outcome each
 * response produces.
 */
package app.bitmap.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import app.cache.journal.DiskCacheHelperImpl
import app.cache.journal.LoopbackServer
import app.cache.journal.RecordingErrors
import com.draratix.android.sdk.network.HttpNetworkController
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

@OptIn(ExperimentalCoroutinesApi::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ImageAndVideoDownloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A 3x2 bitmap, so width and height assertions can tell the two dimensions apart.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /**
     * "/chunked.mp4" is sent without a content length, while "/ad.mp4" declares 5000 bytes.
     */
    private val server = LoopbackServer(mapOf(
        "/img.png" to (200 to png), "/pic.png" to (200 to png),
        "/text" to (200 to "no image".toByteArray()), "/chunked.mp4" to (200 to ByteArray(5000) { 1 }),
        "/ad.mp4" to (200 to ByteArray(5000) { 1 })
    ))
    private val net = HttpNetworkController(context)

    @After
    fun tearDown() = server.close()

    @Test
    fun imageIsCachedInMemoryAndOnDiskAndPictureIsSavedToMediaStore() = runBlocking {
        val url = server.url("/img.png")
        val cache = ImageCache(context, net)
        // The first load fetches from the server; the disk copy is named by the URL's hashCode in
        // cacheDir.
        assertEquals(3, (cache.getImage(url) as LoadResult.Success).value.width)
        val file = java.io.File(context.cacheDir, url.hashCode().toString())
        // A fresh ImageCache has nothing in memory, so this height of 2 with no extra server hit
        // must come from the disk file.
        assertEquals(2, (ImageCache(context, net).getImage(url) as LoadResult.Success).value.height)
        // With the disk file deleted, the original cache still succeeds from memory; the count of
        // 1 proves none of the three loads refetched.
        assertTrue(file.delete())
        assertTrue(cache.getImage(url) is LoadResult.Success)
        assertEquals(1, server.hits("/img.png"))

        val saved = PictureDownloader(net, MediaStoreImageSaver(context)).fetchPicture(server.url("/pic.png"))
        assertTrue((saved as LoadResult.Success).value.startsWith("content://media/"))
        val insert = shadowOf(context.contentResolver).insertStatements.single().contentValues
        assertEquals("pic.png", insert.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", insert.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Exactly one update follows the insert, and it sets IS_PENDING to 0.
        assertEquals(0, shadowOf(context.contentResolver).updateStatements.single().contentValues
            .getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }

    @Test
    fun pictureErrorsCarryTheirCodes() = runBlocking {
        val pictures = PictureDownloader(net, MediaStoreImageSaver(context))
        // An unparseable URL fails with INVALID_URI's code; a 200 response whose body is not an
        // image fails with FAILED_TO_DECODE's code.
        assertEquals(PictureSource.ErrorType.INVALID_URI.code, (pictures.fetchPicture("not a url") as LoadResult.Failure).errorCode)
        assertEquals(PictureSource.ErrorType.FAILED_TO_DECODE.code,
            (pictures.fetchPicture(server.url("/text")) as LoadResult.Failure).errorCode)
    }

    @Test
    fun downloadNotMatchingTheDeclaredLengthFailsForRemoval() = runBlocking {
        // Registers 100000 total, free and available blocks for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        val helper = DiskCacheHelperImpl(context).apply { initialize() }
        val result = VideoDownloader(context, RecordingErrors(), net, helper, MainScope()).downloadVideo(server.url("/chunked.mp4"))
        // The chunked response, sent without a declared length, is expected to give
        // CacheFailure(true).
        assertEquals(AssetDownloadOutcome.CacheResult.CacheFailure(true), result)
        // Free and available space drop to one block, yet the 5000-byte response with a declared
        // length still gives CacheSuccess(false, 5000).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 1, 1)
        assertEquals(AssetDownloadOutcome.CacheResult.CacheSuccess(false, 5000),
            VideoDownloader(context, RecordingErrors(), net, helper, MainScope()).downloadVideo(server.url("/ad.mp4")))
    }
}
