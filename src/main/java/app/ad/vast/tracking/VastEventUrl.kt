/*
 * Turns a JSON array of name/value objects into event URL entries, in array order.
 */
package app.ad.vast.tracking

import org.json.JSONArray
import org.json.JSONObject

class VastEventUrl(val type: String = "", val url: String = "") {
    /**
     * 将 name/value 格式的事件节点，转为实体
     */
    companion object ViewableImpressionParser {
        fun parseList(eventNodeList: JSONArray?): List<VastEventUrl> {
            val eventUrls = mutableListOf<VastEventUrl>()
            // A null array gives an empty range, so the loop body with !! never runs and an empty
            // list is returned.
            for (i in 0 until (eventNodeList?.length() ?: 0)) {
                val eventNode: JSONObject = eventNodeList!!.getJSONObject(i)
                // optString yields an empty string for a missing key, the same as the constructor
                // defaults, so incomplete nodes still add an entry; getJSONObject throws
                // JSONException when an element is not an object.
                val name = eventNode.optString("name")
                val value = eventNode.optString("value")
                eventUrls.add(VastEventUrl(name, value))
            }
            return eventUrls
        }
    }
}
