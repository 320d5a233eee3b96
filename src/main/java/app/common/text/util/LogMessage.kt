package app.common.text.util

/** Builds a script or log line piece by piece. */
object LogMessage {
    fun create(start: String): StringBuilder = StringBuilder(start)
}
