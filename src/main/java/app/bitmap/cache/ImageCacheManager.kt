/*
 * Loads, prefetches and checks cached images by url or key.
 */
package app.bitmap.cache

import android.graphics.Bitmap

interface ImageCacheManager {
    suspend fun getImage(url: String): LoadResult<Bitmap>
    suspend fun prefetch(url: String)
    suspend fun isCached(key: String): Boolean
}
