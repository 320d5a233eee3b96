/*
 * Holds the linear part of a VAST ad: its duration, skip offset, media file, tracking entries and
 * click entries, parsed from one JSON object.
 */
package app.ad.vast.tracking

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds Trackings and MediaFile
 */
class VastLinear(
    val duration: Long = 0,
    val skipOffset: Long = 0,
    val mediaFile: MediaFile = MediaFile(),
    val trackings: List<Tracking> = ArrayList(),
    val videoClicks: List<VideoClick> = ArrayList(),
) {
    companion object VastLinearParser {
        @Throws(JSONException::class)
        fun parse(linear: JSONObject?): VastLinear {
            // Every key is optional: missing numbers become 0, so a missing skipoffset later makes
            // VastAd.isSkippable false, and missing arrays or MediaFile give empty lists and a
            // default MediaFile.
            linear?.let {
                val duration = linear.optLong("Duration")
                val skipOffset = linear.optLong("skipoffset")
                val mediaFile = MediaFile.MediaFileParser.parse(linear.opt("MediaFile") as JSONObject?)
                val trackings = Tracking.TrackingParser.parseList(linear.optJSONArray("Trackings"))
                val videoClicks = VideoClick.VideoClickParser.parseList(linear.optJSONArray("VideoClicks"))

                return VastLinear(duration, skipOffset, mediaFile, trackings, videoClicks)
            }

            return VastLinear()
        }
    }
}
