/*
 * Reads the resources of an ad verification from a JSON array, keeping each resource's url,
 * apiFramework and browserOptional flag.
 */
package app.ad.vast.tracking

import org.json.JSONArray
import org.json.JSONException

class VerificationResource(
    val url: String = "",
    val apiFramework: String = "",
    val browserOptional: Boolean = false
) {
    companion object VerificationResourceParser {
        @Throws(JSONException::class)
        fun parseList(array: JSONArray?): List<VerificationResource> {
            val verificationResources = ArrayList<VerificationResource>()
            array?.let {
                // Each entry must be a JSON object or getJSONObject throws; missing keys give an
                // empty string or false, and such a resource can never satisfy
                // VastAd.getOmidVerifications, which needs a url, "omid" and browserOptional true.
                for (i in 0 until it.length()) {
                    val resource = it.getJSONObject(i)
                    val url = resource.optString("value")
                    val apiFramework = resource.optString("apiFramework")
                    val browserOptional = resource.optBoolean("browserOptional")
                    verificationResources.add(VerificationResource(url, apiFramework, browserOptional))
                }
            }
            return verificationResources
        }
    }
}
