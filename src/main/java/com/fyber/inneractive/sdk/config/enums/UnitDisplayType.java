/*
 * Unit display types keyed by their config string; fromValue ignores case, so "Banner" gives
 * BANNER, while null or any unlisted string gives null.
 */
package com.fyber.inneractive.sdk.config.enums;

public enum UnitDisplayType {
	INTERSTITIAL("interstitial"),
	REWARDED("rewarded"),
	BANNER("banner"),
	RECTANGLE("rectangle"),
	NATIVE("native");

	public final String value;

	UnitDisplayType(String value) { this.value = value; }

	public static UnitDisplayType fromValue(String value) {
		for(UnitDisplayType iter : UnitDisplayType.values()) {
			if(iter.value.equalsIgnoreCase(value)) {
				return iter;
			}
		}
		return null;
	}
}
