/*
 * Downloads a video from a URL into the disk cache and reports the outcome as a CacheResult. The
 * cached entry for the URL's asset key is evicted first, then the network controller streams the
 * response body into the disk cache helper. The result is then checked in this order: response
 * code, write outcome, storage room, then byte count against the declared length. All the work
 * runs on the IO dispatcher, and every exception becomes a CacheFailure rather than being thrown.
 */
package app.bitmap.cache

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import app.bitmap.cache.AssetDownloadOutcome.CacheResult
import app.bitmap.cache.AssetDownloadOutcome.CacheResult.CacheFailure
import app.bitmap.cache.AssetDownloadOutcome.CacheResult.CacheSuccess
import app.cache.journal.DiskCacheHelper
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Downloads videos into the disk cache.
 */
@ExperimentalCoroutinesApi
class VideoDownloader(
    private val context: Context,
    private val clientErrorController: ClientErrorControllerIf,
    private val networkController: NetworkController,
    private val diskCacheHelper: DiskCacheHelper,
    private val scope: CoroutineScope
) : AssetDownloadOutcome, CoroutineScope by scope {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun availableStorage(): Long = UrlResolver.availableStorage()

    /**
     * Downloads a video into the disk cache, replacing any cached copy.
     */
    suspend fun downloadVideo(url: String): CacheResult {
        return withContext(Dispatchers.IO) {
            DraraTixLog.d("Starting video download.")
            try {
                val assetKey = UrlResolver.assetKey(url)
                // Evicting before the request means the size checks below measure only the bytes
                // from this download.
                diskCacheHelper.evict(assetKey)

                // The callback's return from writeToFile becomes result.value, which is read as a
                // Boolean below.
                when (val result = networkController.request(url) { inputStream: InputStream ->
                    diskCacheHelper.writeToFile(assetKey, inputStream)
                }) {
                    is NetworkResponse.Success -> {
                        return@withContext when {
                            // The response code is checked first, so whatever was written from an
                            // unsuccessful response is never size-checked or playability-checked.
                            !result.isResponseCodeSuccessful -> CacheFailure(false, 1)
                            result.value.not() -> {
                                DraraTixLog.e("Download not put to disk.")
                                // Write failures and byte mismatches pass true as the first
                                // argument, while network, storage and exception failures pass
                                // false.
                                CacheFailure(true)
                            }
                            else -> {
                                val freeSpace = availableStorage()
                                // The cached file's own size is added back because it already
                                // occupies space. With 100 free and 50 cached, a length of 160
                                // fails (160 >= 150) and 120 passes; a length exactly equal to the
                                // sum also fails.
                                if (result.length >= freeSpace + diskCacheHelper.getFileSize(assetKey)) {
                                    clientErrorController.sendClientError(ErrorType.HYPRErrorTypeVastCachingAssetError,
                                        """Failed to cache vast video. Insufficient storage. 
                  Free space left: $freeSpace, 
                  video length: ${result.length}, 
                  video url: $url""".trimMargin(), 4)
                                    CacheFailure(false, 1)
                                } else {
                                    val downloadedBytes = diskCacheHelper.getFileSize(assetKey)
                                    // Playability is checked before the byte comparison, so an
                                    // incomplete file can still trigger the client error sent by
                                    // isVideoPlayable.
                                    val isPlayable = isVideoPlayable(assetKey)
                                    val expectedBytes = result.length
                                    // Only an exact match passes. For example, 900 bytes on disk
                                    // against a declared 1000 fails.
                                    if (downloadedBytes != expectedBytes) {
                                        DraraTixLog.e("""Incomplete Download. 
                |Downloaded: $downloadedBytes. Expected: $expectedBytes.""".trimMargin())
                                        CacheFailure(true)
                                    } else {
                                        CacheSuccess(isPlayable, result.length)
                                    }
                                }
                            }
                        }
                    }
                    else -> return@withContext CacheFailure(false, 1)
                }
            } catch (e: Exception) {
                // After cancellation isActive is false, so a cancellation is logged only as a
                // debug message while still returning a failure.
                if (isActive) {
                    DraraTixLog.e("Exception downloading video", e)
                } else {
                    DraraTixLog.d("Download cancelled for $url")
                }
                return@withContext CacheFailure(false, 1)
            }
        }
    }

    fun canPlayMediaFile(mediaFilePath: String): Boolean {
        return UrlResolver.canPlayMediaFile(mediaFilePath)
    }

    suspend fun isVideoPlayable(assetKey: String): Boolean {
        return withContext(Dispatchers.IO) {
            // The key is resolved to a file path on the IO dispatcher, because resolveFile reads
            // from the disk cache.
            val resolvedMediaFilePath: String = diskCacheHelper.resolveFile(assetKey, context)
            if (canPlayMediaFile(resolvedMediaFilePath)) {
                true
            } else {
                val infoMessage = "Video NOT playable with asset key: $assetKey"
                DraraTixLog.e(infoMessage)
                // Each unplayable result reports a client error and also returns false to the
                // caller.
                clientErrorController.sendClientError(ErrorType.HYPRErrorTypeVastCachingAssetError, infoMessage, 4)
                false
            }
        }
    }
}
