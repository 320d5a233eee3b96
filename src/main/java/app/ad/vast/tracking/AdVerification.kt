/*
 * Parses a JSON array of verification objects. Each object yields its JavaScriptResources and
 * Trackings lists through the resource and tracking parsers.
 */
package app.ad.vast.tracking

import org.json.JSONArray
import org.json.JSONException

/**
 * Holds a verification's script resources and tracking events
 */
class AdVerification(
    val resources: List<VerificationResource> = ArrayList(),
    val trackings: List<Tracking> = ArrayList(),
) {
    companion object AdVerificationParser {
        @Throws(JSONException::class)
        fun parseList(array: JSONArray?): List<AdVerification> {
            val verifications = ArrayList<AdVerification>()
            // A null array yields an empty list. Each element must be an object, or getJSONObject
            // throws JSONException.
            array?.let {
                for (i in 0 until it.length()) {
                    val v = it.getJSONObject(i)
                    // Missing JavaScriptResources or Trackings arrays reach the sub-parsers as
                    // null.
                    verifications.add(AdVerification(
                        VerificationResource.VerificationResourceParser.parseList(v.optJSONArray("JavaScriptResources")),
                        Tracking.TrackingParser.parseList(v.optJSONArray("Trackings"))
                    ))
                }
            }
            return verifications
        }
    }
}
