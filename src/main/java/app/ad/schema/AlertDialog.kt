/*
 * Parses an alert definition from a JSON string into a title, a message and an optional list of
 * buttons. Each button holds a name and a script.
 */
package app.ad.schema

import app.vast.actions.JsEvaluator.Companion.getStringFieldOptionalString
import org.json.JSONArray
import org.json.JSONObject

class AlertDialog(val title: String?, val message: String?, val buttons: List<AlertButton>?) {
    companion object AlertDialogParser {
        /**
         * Throws JSONException when jsonString is not a JSON object. A missing buttons array gives
         * null buttons, not an empty list.
         */
        fun parseAlert(jsonString: String): AlertDialog =
            JSONObject(jsonString).let { obj ->
                AlertDialog(
                    title = getStringFieldOptionalString(obj, "title"),
                    message = getStringFieldOptionalString(obj, "message"),
                    buttons = AlertButton.AlertButtonParser.parseButtons(obj.optJSONArray("buttons"))
                )
            }
    }

    class AlertButton(val name: String?, val script: String?) {
        companion object AlertButtonParser {
            /**
             * Returns null for a null array and an empty list for an empty one, keeping the
             * array's order.
             */
            fun parseButtons(buttons: JSONArray?) : List<AlertButton>? =
                buttons?.let { buttonArray ->
                    val results = ArrayList<AlertButton>()
                    for (i in 0 until buttonArray.length()) {
                        // getJSONObject throws JSONException when an element is not an object, so
                        // one bad button fails the whole parse.
                        buttonArray.getJSONObject(i).let {
                            results.add(AlertButton(
                                name = getStringFieldOptionalString(it, "name"),
                                script = getStringFieldOptionalString(it, "script")
                            ))
                        }
                    }
                    results
                }
        }
    }
}
