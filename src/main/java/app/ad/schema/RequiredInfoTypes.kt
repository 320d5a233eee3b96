/*
 * Defines three required-info field kinds of the same shape. Each is parsed from a JSON object's
 * capitalised Name and Label keys.
 */
package app.ad.schema

import org.json.JSONObject

class DateRequiredInfo(override val name: String, override val label: String) : RequiredInfo {
    companion object {
        /**
         * getString throws JSONException when Name or Label is missing, so a field without either
         * fails to parse.
         */
        fun parse(json: JSONObject) = DateRequiredInfo(json.getString("Name"), json.getString("Label"))
    }
}

class SingleSelectRequiredInfo(override val name: String, override val label: String) : RequiredInfo {
    companion object {
        fun parse(json: JSONObject) = SingleSelectRequiredInfo(json.getString("Name"), json.getString("Label"))
    }
}

class NaturalNumberRequiredInfo(override val name: String, override val label: String) : RequiredInfo {
    companion object {
        fun parse(json: JSONObject) = NaturalNumberRequiredInfo(json.getString("Name"), json.getString("Label"))
    }
}
