/*
 * Parses click entries, each pairing a click type with a url, from a JSON array; a null array
 * gives an empty list.
 */
package app.ad.vast.tracking

import org.json.JSONArray
import org.json.JSONException

/**
 * Holds Video Click event and url
 */
class VideoClick(
    val type: String = "",
    val url: String = ""
) {
    companion object VideoClickParser {
        @Throws(JSONException::class)
        fun parseList(array: JSONArray?): List<VideoClick> {
            val videoClicks = ArrayList<VideoClick>()
            array?.let {
                for (i in 0 until array.length()) {
                    val t = array.getJSONObject(i)
                    // The type comes from the "name" key; VastAd matches it against "ClickThrough"
                    // and "ClickTracking", so entries with other names are kept here but ignored
                    // by those methods.
                    val type = t.optString("name")
                    val url = t.optString("value")
                    videoClicks.add(VideoClick(type, url))
                }
            }
            return videoClicks
        }
    }
}
