/*
 * Parses tracking entries, each a url with its event name and a numeric offset, from a JSON array.
 */
package app.ad.vast.tracking

import org.json.JSONArray
import org.json.JSONException

/**
 * Holds Tracking event and url
 */
class Tracking(
    val url: String = "",
    val event: String = "",
    val offset: Long = 0,
) {
    companion object TrackingParser {
        @Throws(JSONException::class)
        fun parseList(array: JSONArray?): List<Tracking> {
            val trackings = ArrayList<Tracking>()
            array?.let {
                // Each entry must be a JSON object or getJSONObject throws; missing keys become
                // empty strings or 0, so entries without a url are kept here and dropped later by
                // VastAd's blank-url filters.
                for (i in 0 until array.length()) {
                    val t = array.getJSONObject(i)
                    val url = t.optString("value")
                    val event = t.optString("event")
                    // VastAd treats this as milliseconds and divides by 1000, so 15500 is grouped
                    // under second 15.
                    val offset = t.optLong("offset")
                    trackings.add(Tracking(url, event, offset))
                }
            }
            return trackings
        }
    }
}
