/*
 * Holds the message shown when no ad is available, falling back to a fixed default text.
 */
package app.ad.schema

import org.json.JSONObject

class NoAdConfig(val message: String) {
    companion object {
        private const val DEFAULT_MESSAGE = "No ads are available right now."

        fun parse(json: JSONObject) = NoAdConfig(json.optString("message", DEFAULT_MESSAGE))

        fun default() = NoAdConfig(DEFAULT_MESSAGE)
    }
}
