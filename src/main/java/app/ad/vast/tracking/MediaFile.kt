/*
 * Describes a media file's url, type and pixel size, and builds one from a JSON object.
 */
package app.ad.vast.tracking

import org.json.JSONObject

class MediaFile(
    val url: String = "",
    val type: String = "",
    val width: Long = 0,
    val height: Long = 0,
) {
    companion object MediaFileParser {
        fun parse(mediaFile: JSONObject?): MediaFile {
            // Missing keys fall back to an empty string or 0 through optString and optLong; a null
            // object gives the all-default MediaFile.
            mediaFile?.let {
                val url = it.optString("value")
                val type = it.optString("type")
                val width = it.optLong("width")
                val height = it.optLong("height")
                return MediaFile(url, type, width, height)
            }
            return MediaFile()
        }
    }
}
