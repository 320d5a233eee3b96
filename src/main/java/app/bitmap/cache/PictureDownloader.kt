/*
 * Downloads an image from a URL, decodes it to a Bitmap, saves it through the injected ImageSaver
 * and reports the saved location as a LoadResult. fetchPicture checks the URI first, then runs the
 * request and decode on the IO dispatcher. Each outcome maps to its own PictureSource error code:
 * invalid URI, decode failure, storage failure or download failure. The class also implements
 * ImageSaver itself and forwards saveImage unchanged to the wrapped saver.
 */
package app.bitmap.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil

import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.network.NetworkResponse
import com.draratix.android.sdk.utility.DraraTixLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Download pictures from a network provider
 */
class PictureDownloader internal constructor(
    private val networkController: NetworkController,
    private val imageSaver: ImageSaver
) : PictureSource, ImageSaver {

    override suspend fun fetchPicture(uri: String): LoadResult<String> = withContext(Dispatchers.IO) {
        // A URI is rejected only when both checks fail, so a file URL passes even if isValidUrl
        // rejects it.
        if (uri.isValidUrl().not() && !URLUtil.isFileUrl(uri)) {
            val message = "Picture URI is invalid"
            DraraTixLog.e(message)
            return@withContext LoadResult.Failure(
                message,
                PictureSource.ErrorType.INVALID_URI.code,
                null
            )
        }
        return@withContext try {
            // The decode block reads the response stream, so a Success carries either a Bitmap or
            // null when BitmapFactory cannot decode the bytes.
            val response = networkController.request(
                uri,
                urlBlock = { inputStream -> BitmapFactory.decodeStream(inputStream) }
            )
            // A bitmap counts as usable when either dimension is positive. A Success without one
            // falls through to the decode-failure branch.
            if (response is NetworkResponse.Success && response.value != null && (response.value.width > 0 || response.value.height > 0)) {
                // guessFileName uses the first Content-Disposition value when that header is
                // present and otherwise derives the name from the URL. No MIME type is passed.
                val fileName = URLUtil.guessFileName(uri, response.headers["Content-Disposition"]?.get(0), null)
                val filePath = saveImage(fileName, response.value)
                if (filePath != null) {
                    LoadResult.Success(filePath)
                } else {
                    LoadResult.Failure("Picture failed to store to disk", PictureSource.ErrorType.FAILED_TO_STORE_TO_DISK.code, null)
                }
            } else if (response is NetworkResponse.Success) {
                LoadResult.Failure("Picture failed to decode", PictureSource.ErrorType.FAILED_TO_DECODE.code, null)
            } else {
                LoadResult.Failure("Picture failed to download", PictureSource.ErrorType.FAILED_TO_STORE_TO_DOWNLOAD.code, null)
            }
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is caught here, and it is reported with the same code
            // as a response that was not a Success.
            DraraTixLog.e("Error making request to image url: ${e.message}")
            LoadResult.Failure("Picture failed to download", PictureSource.ErrorType.FAILED_TO_STORE_TO_DOWNLOAD.code, null)
        }
    }

    override fun saveImage(fileName: String, bitmap: Bitmap): String? {
        return imageSaver.saveImage(fileName, bitmap)
    }
}
