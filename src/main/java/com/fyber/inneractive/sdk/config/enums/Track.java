/*
 * Tracking event kinds keyed by their config string; fromValue ignores case, so "START" gives
 * VIDEO_START, and null or unknown text gives null.
 */
package com.fyber.inneractive.sdk.config.enums;

public enum Track {
	IMPRESSION("impression"),
	CLICK("click"),
	VIDEO_START("start"),
	VIDEO_COMPLETE("complete"),
	ERRORS("errors");

	public final String value;

	Track(String value) { this.value = value; }

	public static Track fromValue(String value) {
		for(Track iter : Track.values()) {
			if(iter.value.equalsIgnoreCase(value)) {
				return iter;
			}
		}
		return null;
	}
}
