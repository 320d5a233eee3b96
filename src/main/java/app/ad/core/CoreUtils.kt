/*
 * Groups a JSON merge helper that forwards to app.vast.actions.merge.
 */
package app.ad.core

import org.json.JSONObject

object CoreUtils {
    object Json {
        fun merge(target: JSONObject, source: JSONObject): JSONObject = app.vast.actions.merge(target, source)
    }
}
