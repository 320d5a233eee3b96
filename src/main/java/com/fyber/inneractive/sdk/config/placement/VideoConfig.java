/*
 * Parses a video config from JSON, leaving each field null when its key is absent so callers can
 * tell unset from set; null input gives null.
 */
package com.fyber.inneractive.sdk.config.placement;

import org.json.JSONObject;

public final class VideoConfig {
	public Boolean  muted;
	public Integer  skipDelay;
	public Integer  maxBitrate;

	public static VideoConfig parse(final JSONObject jso) {
		VideoConfig video = null;

		if(jso != null) {
			video = new VideoConfig();

			// Integer.MIN_VALUE marks a missing key, so a served value of exactly that number also
			// reads as unset.
			final int DEFAULT = Integer.MIN_VALUE;
			int skip    = jso.optInt("skip", DEFAULT);
			int bitrate = jso.optInt("maxBitrate", DEFAULT);

			// A present muted value that is not a boolean or boolean text falls back to true.
			video.muted      = jso.has("muted") ? Boolean.valueOf(jso.optBoolean("muted", true)) : null;
			video.skipDelay  = (skip == DEFAULT) ? null : Integer.valueOf(skip);
			video.maxBitrate = (bitrate == DEFAULT) ? null : Integer.valueOf(bitrate);
		}

		return video;
	}
}
