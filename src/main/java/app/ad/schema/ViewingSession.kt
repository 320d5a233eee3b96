/*
 * Builds a ViewingSession from JSON, including a PageLoadJs of script strings and an
 * integer-to-integer map parsed from a nested JSON string. Unlike the other parsers here, these
 * return plain objects and let JSONException and NumberFormatException reach the caller. Most
 * fields are read with opt getters, so missing keys become empty strings, zero or the stated
 * defaults.
 */
package app.ad.schema

import org.json.JSONObject

class ViewingSession internal constructor(
    val viewingId: String,
    val token: String,
    val urls: List<String?>,
    val pageLoadJS: PageLoadJs,
    val visitLength: Int,
    val maximumPageLoadWaitTimeInSeconds: Int,
    val rewardToken: String,
    val probability: Float
) {
    class PageLoadJs(js: List<String>, map: Map<Int, Int>) {
        val js: List<String> = js
        val map: Map<Int, Int> = map

        companion object PageLoadJsParser {
            fun parsePageLoadJs(jsonString: String): PageLoadJs {
                // page_load_js is read with optString, so a missing key arrives here as an empty
                // string and gives empty script and map collections.
                if (jsonString.isEmpty()) {
                    return PageLoadJs(ArrayList(), HashMap())
                }
                // Once text is present, the map object is required and getJSONObject throws if it
                // is missing, while the js array may be absent.
                val jsObject = JSONObject(jsonString)
                val js = ArrayList<String>()
                jsObject.optJSONArray("js")?.let {
                    for (i in 0 until it.length()) {
                        js.add(it.getString(i))
                    }
                }
                // Keys of the "map" object are integers written as strings
                val mapObject = jsObject.getJSONObject("map")
                val map = HashMap<Int, Int>()
                val keys: Iterator<String?> = mapObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = mapObject.getInt(key)
                    // "3": 1 becomes the entry 3 to 1, but a key such as "a" makes Integer.valueOf
                    // throw.
                    map[Integer.valueOf(key)] = value
                }

                return PageLoadJs(js, map)
            }
        }
    }

    companion object ViewingSessionParser {
        fun parseSession(jsonString: String): ViewingSession {
            val m = JSONObject(jsonString)
            val urls = ArrayList<String?>()
            m.optJSONArray("urls")?.let {
                for (i in 0 until it.length()) {
                    val url = it.getString(i)
                    urls.add(url)
                }
            }
            val pageLoadJs = PageLoadJs.PageLoadJsParser.parsePageLoadJs(m.optString("page_load_js"))
            // A missing probability becomes -1.0, and a missing visit length or wait time becomes
            // 0.
            return ViewingSession(
                viewingId = m.optString("viewing_id"),
                token = m.optString("token"),
                urls = urls,
                pageLoadJS = pageLoadJs,
                visitLength = m.optInt("visit_length"),
                maximumPageLoadWaitTimeInSeconds = m.optInt("maximum_page_load_wait_time_in_seconds"),
                rewardToken = m.optString("reward_token"),
                probability = m.optDouble("probability_of_duration_update",
                -1.0
            ).toFloat())
        }
    }
}
