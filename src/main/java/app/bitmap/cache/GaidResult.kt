/*
 * Outcome of reading the advertising id: either the id and tracking flag, or failure.
 */
package app.bitmap.cache

sealed class GaidResult {
    class GaidSuccess(val gaid: String?, val isLimitAdTrackingEnabled: Boolean) : GaidResult()
    object GaidFailure : GaidResult()
}
