package app.bitmap.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache to handle fetching and storing images locally.
 */
internal class ImageCache(
    private val context: Context,
    private val networkController: NetworkController,
    private val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap(),
    private val retryCount: Int = 3,
) : ImageCacheManager {

    /**
     * Image Urls that are currently downloading.
     */
    private val downloadingUrls = ConcurrentHashMap.newKeySet<String>()

    /**
     * Get the image for some [url].
     * @param url URL of the image.
     *
     * @returns a [LoadResult] holding the [Bitmap] if successful, a failure otherwise.
     */
    override suspend fun getImage(url: String): LoadResult<Bitmap> = withContext(Dispatchers.IO) {
        DraraTixLog.d("fetching [$url]")
        if (isCached(url)) {
            getCachedBitmap(url)?.let {
                LoadResult.Success(it)
            } ?: LoadResult.Failure("Failed to retrieve image from cache")
        } else {
            downloadAndCache(url)
        }
    }

    /**
     * Prefetch the image for the given URL.
     * @param url URL of the image.
     */
    override suspend fun prefetch(url: String) {
        withContext(Dispatchers.IO) {
            if (downloadingUrls.contains(url)) {
                DraraTixLog.d("Image $url download already in progress")
                return@withContext
            }
            if (isCached(url)) {
                DraraTixLog.d("Image $url already cached")
            } else {
                downloadAndCache(url)
            }
        }
    }

    /**
     * Download the image on a background thread and stores it in the cache on completion.
     * @param url URL of the image.
     */
    private suspend fun downloadAndCache(url: String): LoadResult<Bitmap> = withContext(Dispatchers.IO) {
        downloadingUrls.add(url)
        var result : Bitmap? = fetchBitmap(url)
        result?.let {
            storeBitmap(it, url)
        }
        downloadingUrls.remove(url)
        result?.let {
            LoadResult.Success(it)
        } ?: run {
            LoadResult.Failure("Failed to download and cache image")
        }
    }

    /**
     * Fetch bitmap, retrying up to [retryCount] times.
     *
     * @param url url for the given bitmap
     *
     * @return the requested bitmap
     */
    private suspend fun fetchBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        DraraTixLog.d("---fetchBitmap($url)")
        var retryCounter = retryCount
        var result: Bitmap? = null
        do {
            when (val networkResponse = networkController.request(url = url, handler = { inputStream -> BitmapFactory.decodeStream(inputStream) })) {
                is NetworkResponse.Success -> result = if (networkResponse.isResponseCodeSuccessful()) {
                    networkResponse.value
                } else {
                    DraraTixLog.e("error fetching bitmap $url")
                    null
                }
                else -> DraraTixLog.e("error fetching bitmap $url")
            }
        } while (
            result == null &&
            --retryCounter > 0
        )
        result
    }

    /**
     * Get a [Bitmap] from the memory cache, falling back to the disk cache.
     * @param key Key to search the cache for.
     *
     * @returns a [Bitmap] if it is still in memory or can be read from disk.
     */
    private suspend fun getCachedBitmap(key: String) = withContext(Dispatchers.IO) {
        val cachedImage = memoryCache[key]?.get()

        if (cachedImage != null) {
            cachedImage
        } else {
            readDiskBitmap(key)
        }
    }

    /**
     * Read a [Bitmap] from the disk cache.
     * @param key Key to read the bitmap from.
     *
     * @returns a [Bitmap] or null if it doesn't exist.
     */
    private suspend fun readDiskBitmap(key: String): Bitmap? = withContext(Dispatchers.IO) {
        val file = getCacheFile(key)
        BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * Stores a [Bitmap] to memory and storage.
     * @param key Key to associated with the [Bitmap].
     * @param value [Bitmap] to store in the cache.
     */
    private suspend fun storeBitmap(value: Bitmap, key: String) {
        withContext(Dispatchers.IO) {
            memoryCache[key] = SoftReference(value)

            // write to disk
            try {
                val file = File(context.cacheDir, key.hashCode().toString())

                BufferedOutputStream(FileOutputStream(file), 65535).use {
                    // PNG is lossless, so the quality setting is ignored.
                    value.compress(Bitmap.CompressFormat.PNG, 0, it)
                    it.flush()
                }
            } catch (e: IOException) {
                DraraTixLog.e("Exception storing the image $key to disk", e)
            }
        }
    }

    /**
     * Check to see if an image has been cached already.
     * @param key Key to use to check cache.
     *
     * @returns true if key exists in cache / disk.
     */
    override suspend fun isCached(key: String): Boolean = withContext(Dispatchers.IO) {
        memoryCache.containsKey(key) || getCacheFile(key).exists()
    }

    /**
     * Get the cache file object for a given key.
     * @param key Key to get file location for
     *
     * @returns a [File] instance describing the cache file.
     */
    private suspend fun getCacheFile(key: String) = withContext(Dispatchers.IO) {
        File(context.cacheDir, key.hashCode().toString())
    }
}
