/*
 * Parses a webtraffic offer JSON string into a LoadResult. Fields are checked in a fixed order,
 * and the first failure is returned with a numeric code. A valid offer collects its URL entries by
 * passing each element of the "urls" array through WebtrafficUrl.parse and keeping only the
 * successes.
 */
package app.ad.schema

import app.bitmap.cache.LoadResult
import app.bitmap.cache.LoadResult.Failure
import app.bitmap.cache.LoadResult.Success
import org.json.JSONException
import org.json.JSONObject

class WebtrafficOffer(
    val completionUrl: String,
    val viewingId: String,
    val minimumVisitTimeInSeconds: Int,
    val maximumPageLoadWaitTimeInSeconds: Int,
    val urls: List<WebtrafficUrl>,
) {
    companion object OfferParser {
        /**
         * Checks run in this order: viewing_id, completion_url, minimum visit time, then maximum
         * page load wait. A missing string key throws and ends as code 0 through the catch, while
         * an empty string gives code 1 or 2.
         */
        fun parse(offerJson: String?): LoadResult<WebtrafficOffer> {
            return if (offerJson == null) {
                Failure("Webtraffic offer has no json to parse", 0, null)
            } else {
                try {
                    val json = JSONObject(offerJson)
                    val viewingId = json.getString("viewing_id")
                    if (viewingId.isEmpty()) {
                        Failure("Webtraffic Viewing ID invalid", 1, null)
                    } else {
                        val completionUrl = json.getString("completion_url")
                        if (completionUrl.isEmpty()) {
                            Failure("Webtraffic completion url is empty", 2, null)
                        } else {
                            // optInt returns 0 for a missing or non-numeric key. An absent time
                            // therefore fails the positive check with code 5 instead of throwing.
                            // Both time checks share code 5, so only the message tells them apart.
                            val waitTime = json.optInt("minimum_visit_time_in_seconds")
                            if (waitTime <= 0) {
                                Failure("Webtraffic minimum visit wait time is invalid", 5, null)
                            } else {
                                val pageLoadWait = json.optInt("maximum_page_load_wait_time_in_seconds")
                                if (pageLoadWait <= 0) {
                                    Failure("Webtraffic maximum page load wait time is invalid", 5, null)
                                } else {
                                    val urlList = mutableListOf<WebtrafficUrl>()
                                    // A missing "urls" array yields an empty list, and elements
                                    // that fail to parse are skipped without error. A Success may
                                    // therefore carry zero URLs.
                                    val urlsList = json.optJSONArray("urls")
                                    urlsList?.let { urlsListJson ->
                                        for (i in 0 until urlsListJson.length()) {
                                            val offer = WebtrafficUrl.parse(urlsListJson.getString(i))
                                            if (offer is Success) {
                                                urlList.add(offer.value)
                                            }
                                        }
                                    }
                                    Success(WebtrafficOffer(
                                        completionUrl,
                                        viewingId,
                                        waitTime,
                                        pageLoadWait,
                                        urlList
                                    ))
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    Failure("JSON Exception parsing webtraffic offer", 0, e)
                }
            }
        }
    }
}
