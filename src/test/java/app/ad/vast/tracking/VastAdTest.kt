/*
 * Parses a JSON form of a VAST ad built by vastJson and checks the accessors that pull click,
 * event, progress, impression, viewability and verification URLs out of it. It also checks the
 * rules for when the ad counts as skippable. Every URL in the template starts with the base passed
 * in, so each assertion can name the exact entry it expects. The template includes entries the
 * accessors are expected to drop: an empty "start" URL, a "progress" event, and a verification
 * whose apiFramework is not omid.
 */
package app.ad.vast.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastAdTest {
    companion object {
        /**
         * Builds the ad JSON with u as the URL prefix and skipOffset in milliseconds. The offset
         * defaults to 5000 against a fixed Duration of 30000, so the default ad is skippable at 5
         * s.
         */
        fun vastJson(u: String, skipOffset: Long = 5000) = """{"Ad":{
          "Impressions":[{"value":"$u/imp"}],
          "Linear":{"Duration":30000,"skipoffset":$skipOffset,"MediaFile":{"value":"$u/v.mp4","type":"video/mp4","width":640,"height":360},
            "Trackings":[{"event":"start","value":"$u/start"},{"event":"firstQuartile","value":"$u/q1"},
              {"event":"midpoint","value":"$u/mid"},{"event":"thirdQuartile","value":"$u/q3"},
              {"event":"complete","value":"$u/complete"},{"event":"skip","value":"$u/skip"},
              {"event":"close","value":"$u/close"},{"event":"closeLinear","value":"$u/closeLinear"},
              {"event":"start","value":""},{"event":"progress","value":"$u/p5","offset":5000}],
            "VideoClicks":[{"name":"ClickThrough","value":"$u/ct"},{"name":"ClickTracking","value":"$u/click"}]},
          "ViewableImpression":[{"name":"Viewable","value":"$u/viewable"},{"name":"NotViewable","value":"$u/notviewable"}],
          "AdVerifications":[
            {"JavaScriptResources":[{"value":"$u/omid.js","apiFramework":"omid","browserOptional":true}],
             "Trackings":[{"event":"verificationNotExecuted","value":"$u/vne"}]},
            {"JavaScriptResources":[{"value":"$u/other.js","apiFramework":"other","browserOptional":true}],
             "Trackings":[{"event":"verificationNotExecuted","value":"$u/vne2"}]}]}}"""
    }

    @Test
    fun vastAdGivesItsUrlSets() {
        val ad = VastAd.parseString(vastJson("http://h"))!!
        assertEquals("http://h/ct", ad.getClickThroughUrl())
        assertEquals(listOf("http://h/click"), ad.getClickTrackingUrls())
        // The template has a second "start" entry with an empty value, yet one URL is expected, so
        // empty tracking values must be left out.
        assertEquals(listOf("http://h/start"), ad.getEventTrackingUrls()["start"])
        // Progress events are kept apart from the named-event map and keyed by their offset in
        // whole seconds: offset 5000 gives key 5L.
        assertFalse(ad.getEventTrackingUrls().containsKey("progress"))
        assertEquals(mapOf(5L to listOf("http://h/p5")), ad.getProgressTrackingUrls())
        assertEquals(listOf("http://h/imp"), ad.getImpressionUrls())
        assertEquals(listOf("http://h/viewable"), ad.getViewableImpressionUrls()["Viewable"])
        // Only the verification with apiFramework "omid" is expected; the "other" entry's script
        // is excluded.
        assertEquals(listOf("http://h/omid.js"), ad.getOmidVerifications().flatMap { v -> v.resources.map { it.url } })
        // Only "vne" is expected, not "vne2", so verificationNotExecuted URLs come only from the
        // omid verification.
        assertEquals(listOf("http://h/vne"), ad.getVerificationNotExecutedUrls())
        assertEquals("http://h/v.mp4", ad.linear.mediaFile.url)
        // skipoffset 5000 ms is reported as 5 seconds.
        assertEquals(5L, ad.getSkipOffsetSeconds())
        assertTrue(ad.isSkippable())
    }

    @Test
    fun skippableOnlyWithOffsetInsideDuration() {
        // An offset of 0, or one equal to the 30000 ms duration, must both count as not skippable.
        assertFalse(VastAd.parseString(vastJson("http://h", 0))!!.isSkippable())
        assertFalse(VastAd.parseString(vastJson("http://h", 30000))!!.isSkippable())
        // JSON without an "Ad" object gives null from parseString, while parse(null) gives an ad
        // whose URL lists are empty rather than null.
        assertEquals(null, VastAd.parseString("{}"))
        assertTrue(VastAd.parse(null).getImpressionUrls().isEmpty())
    }
}
