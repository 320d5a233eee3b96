/*
 * Fetches a picture by uri as a string result. ErrorType gives each kind of failure a fixed
 * numeric code.
 */
package app.bitmap.cache

interface PictureSource {
    suspend fun fetchPicture(uri: String): LoadResult<String>

    enum class ErrorType(val code: Int) {
        INVALID_URI(1),
        FAILED_TO_STORE_TO_DOWNLOAD(2),
        FAILED_TO_DECODE(3),
        FAILED_TO_STORE_TO_DISK(4)
    }
}
