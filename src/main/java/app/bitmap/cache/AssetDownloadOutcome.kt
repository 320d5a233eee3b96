/*
 * Models an asset caching result: either success with playability and length, or failure with a
 * removal flag and a code.
 */
package app.bitmap.cache

interface AssetDownloadOutcome {
    sealed class CacheResult {
        data class CacheSuccess(val isPlayable: Boolean, val length: Long) : CacheResult()
        data class CacheFailure(val shouldRemoveAsset: Boolean, val code: Int = 0) : CacheResult()
    }
}
