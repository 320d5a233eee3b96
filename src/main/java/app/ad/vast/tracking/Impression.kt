/*
 * Turns a JSON array of impression entries into Impression objects, each keeping only the entry's
 * "value" string as its url.
 */
package app.ad.vast.tracking

import org.json.JSONArray
import org.json.JSONException

/**
 * Holds Impression Url
 */
class Impression(
    val url: String,
) {
    companion object VastImpressionParser {
        @Throws(JSONException::class)
        fun parseList(array: JSONArray?): List<Impression> {
            val impressions = ArrayList<Impression>()
            // A null array gives an empty list, but an entry that isn't an object or has no
            // "value" key makes getJSONObject or getString throw JSONException.
            array?.let {
                (0 until it.length()).forEach { i ->
                    impressions.add(Impression(it.getJSONObject(i).getString("value")))
                }
            }
            return impressions
        }
    }
}
