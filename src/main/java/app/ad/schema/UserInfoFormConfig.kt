/*
 * Holds the user info form's title, taken from the JSON title field or a fixed default.
 */
package app.ad.schema

import org.json.JSONObject

class UserInfoFormConfig(val title: String) {
    companion object {
        private const val DEFAULT_TITLE = "Tell us about yourself"

        fun parse(json: JSONObject) = UserInfoFormConfig(json.optString("title", DEFAULT_TITLE))

        fun default() = UserInfoFormConfig(DEFAULT_TITLE)
    }
}
