/*
 * Parses one webtraffic URL entry, which needs a "url" string and may list on_page_load_js
 * scripts. It returns Failure code 0 for null or empty input and code 1 for any JSONException,
 * such as a missing "url".
 */
package app.ad.schema

import app.bitmap.cache.LoadResult
import app.bitmap.cache.LoadResult.Failure
import app.bitmap.cache.LoadResult.Success
import org.json.JSONException
import org.json.JSONObject

class WebtrafficUrl(val url: String, val onPageLoadJS: List<String>) {
    companion object UrlParser {
        fun parse(urlJson: String?): LoadResult<WebtrafficUrl> {
            return if (urlJson == null || urlJson.isEmpty()) {
                Failure("Webtraffic URL json is null or empty", 0, null)
            } else {
                try {
                    val json = JSONObject(urlJson)
                    val url = json.getString("url")
                    val jsOptions = mutableListOf<String>()
                    // optJSONArray returns null when "on_page_load_js" is missing or is not an
                    // array. In that case the script list stays empty and the entry still
                    // succeeds.
                    val onPageLoadJs = json.optJSONArray("on_page_load_js")
                    onPageLoadJs?.let { jsList ->
                        for (i in 0 until jsList.length()) {
                            jsOptions.add(jsList.getString(i))
                        }
                    }
                    Success(WebtrafficUrl(url, jsOptions))
                } catch (e: JSONException) {
                    Failure("JSON Exception parsing Webtraffic URL.", 1, e)
                }
            }
        }
    }
}
