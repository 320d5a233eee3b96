/*
 * Either a success with a value, or a failure with a message, a code and an optional cause.
 */
package app.bitmap.cache

sealed class LoadResult<out T> {
    class Success<T>(val value: T) : LoadResult<T>()
    class Failure(val message: String, val errorCode: Int = 0, val cause: Throwable? = null) : LoadResult<Nothing>()
}
