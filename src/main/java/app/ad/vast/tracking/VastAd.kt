/*
 * Models one parsed VAST ad and answers what a player needs from it: the urls to call for clicks,
 * impressions, viewability, verification and playback events, and whether and when the ad can be
 * skipped. Parsing runs from parse down into the companion parsers of Impression, VastLinear,
 * VastEventUrl and AdVerification; the query methods afterwards only read the stored lists.
 */
package app.ad.vast.tracking

import com.draratix.android.sdk.utility.DraraTixLog
import org.json.JSONException
import org.json.JSONObject

class VastAd(
    val impressions: List<Impression>,
    val linear: VastLinear,
    val viewableImpressions: List<VastEventUrl>,
    val adVerifications: List<AdVerification>,
) {
    companion object VastAdParser {
        @Throws(JSONException::class)
        fun parse(obj: JSONObject?): VastAd {
            // The input must hold an "Ad" object or getJSONObject throws; missing Impressions give
            // an empty list and a missing Linear gives a default VastLinear.
            obj?.let { json ->
                val ad = json.getJSONObject("Ad")

                return VastAd(
                    Impression.VastImpressionParser.parseList(ad.optJSONArray("Impressions")),
                    VastLinear.VastLinearParser.parse(ad.opt("Linear") as JSONObject?),
                    VastEventUrl.ViewableImpressionParser.parseList(ad.optJSONArray("ViewableImpression")),
                    AdVerification.AdVerificationParser.parseList(ad.optJSONArray("AdVerifications"))
                )
            }

            // Reached only for a null input, giving an ad with no urls and zero duration.
            return VastAd(
                ArrayList(),
                VastLinear(),
                ArrayList(),
                ArrayList()
            )
        }

        /**
         * Any exception from parsing, such as invalid JSON or no "Ad" object, is logged and turned
         * into a null result.
         */
        fun parseString(jsonString: String): VastAd? {
            try {
                return VastAd.parse(JSONObject(jsonString))
            } catch (e: Exception) {
                DraraTixLog.e("Exception parsing JSON vast ad $e")
            }

            return null
        }
    }

    /**
     * Only the first ClickThrough entry with a non-blank url counts; null when there is none.
     */
    fun getClickThroughUrl(): String? = linear.videoClicks
        .firstOrNull { it.type == "ClickThrough" && it.url.isNotBlank() }
        ?.url

    fun getClickTrackingUrls() = linear.videoClicks
        .filter { it.type == "ClickTracking" && it.url.isNotBlank() }
        .map { it.url }

    /**
     * Groups urls by event name, keeping document order and duplicates, so two "start" entries
     * give start to [url1, url2]; progress events are left to getProgressTrackingUrls.
     */
    fun getEventTrackingUrls(): Map<String, List<String>> {
        val trackings = hashMapOf<String, List<String>>()

        linear.trackings
            .filter { it.event != "progress" && it.url.isNotBlank() }
            .forEach { tracking ->
                trackings[tracking.event] = (trackings[tracking.event] ?: emptyList()) + tracking.url
            }

        return trackings
    }

    fun getImpressionUrls() = impressions.map { it.url }

    /**
     * Keeps a verification when at least one resource has a url, the "omid" apiFramework and
     * browserOptional set.
     */
    fun getOmidVerifications() = adVerifications.filter {
        it.resources.any { resource ->
            resource.url.isNotEmpty() && resource.apiFramework == "omid" && resource.browserOptional
        }
    }

    /**
     * Collects urls of tracking events whose name contains "verificationNotExecuted", looking only
     * at those OMID verifications.
     */
    fun getVerificationNotExecutedUrls() = getOmidVerifications()
        .flatMap { verification ->
            verification.trackings
                .filter { tracking -> tracking.event.contains("verificationNotExecuted") }
                .map { it.url }
        }

    fun getProgressTrackingUrls(): Map<Long, List<String>> {
        val trackings = hashMapOf<Long, List<String>>()

        linear.trackings
            .filter { it.event == "progress" && it.url.isNotBlank() }
            .forEach { tracking ->
                val offsetSec = tracking.offset / 1000

                trackings[offsetSec] = (trackings[offsetSec] ?: emptyList()) + tracking.url
            }

        return trackings
    }

    /**
     * Whole seconds by integer division, e.g. 5500 gives 5; 0 means no skip offset was given.
     */
    fun getSkipOffsetSeconds() = linear.skipOffset / 1000

    /**
     * Unlike the other url maps, blank urls are not filtered out here.
     */
    fun getViewableImpressionUrls(): Map<String, List<String>> {
        val impressions = hashMapOf<String, List<String>>()

        viewableImpressions.forEach { impression ->
            impressions[impression.type] = (impressions[impression.type] ?: emptyList()) + impression.url
        }

        return impressions
    }

    /**
     * E.g. skipOffset 5000 with duration 30000 is skippable, while 30000 with duration 30000 or a
     * skipOffset of 0 is not.
     */
    fun isSkippable(): Boolean = linear.skipOffset != 0L && linear.skipOffset < linear.duration
}
