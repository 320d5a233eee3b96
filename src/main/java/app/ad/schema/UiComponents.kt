/*
 * Builds the UI configuration from an optional JSON string. It falls back to the default no-ad and
 * user-info-form configs when the string is null, when a section is absent, or when parsing throws
 * JSONException.
 */
package app.ad.schema

import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONException
import org.json.JSONObject

class UiComponents(
    val noAd: NoAdConfig,
    val userInfoForm: UserInfoFormConfig,
) {

    companion object Parser {
        fun parse(uiComponentsJson: String?): UiComponents {
            if (uiComponentsJson == null) {
                return UiComponents(NoAdConfig.default(), UserInfoFormConfig.default())
            }
            return try {
                val jsonObject = JSONObject(uiComponentsJson)
                // Each section is looked up on its own, so JSON holding only "no_ad" still gets
                // the default user info form.
                val userInfoFormConfig = if (jsonObject.has("user_info_form")) {
                    UserInfoFormConfig.parse(jsonObject.getJSONObject("user_info_form"))
                } else {
                    UserInfoFormConfig.default()
                }

                val noAdConfig = if (jsonObject.has("no_ad")) {
                    NoAdConfig.parse(jsonObject.getJSONObject("no_ad"))
                } else {
                    NoAdConfig.default()
                }

                UiComponents(
                    noAd = noAdConfig, userInfoForm = userInfoFormConfig
                )
            } catch (e: JSONException) {
                DraraTixLog.e("Exception parsing UI Components")
                UiComponents(NoAdConfig.default(), UserInfoFormConfig.default())
            }

        }

    }
}
