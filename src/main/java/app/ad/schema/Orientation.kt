/*
 * Maps allowed-orientation keys to values; fromKey returns ANY for every key other than portrait
 * and landscape.
 */
package app.ad.schema

enum class Orientation(val key: String) {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    ANY("");

    companion object OrientationParser {
        fun fromKey(key: String) = when (key) {
            PORTRAIT.key -> PORTRAIT
            LANDSCAPE.key -> LANDSCAPE
            else -> ANY
        }
    }
}
