/*
 * Measurement vendors by config string; fromValue ignores case, so "OM" gives OPEN_MEASUREMENT,
 * and unknown values give null.
 */
package com.fyber.inneractive.sdk.config.enums;

public enum Vendor {
	OPEN_MEASUREMENT("om"),
	INTERNAL("internal");

	public final String value;

	Vendor(String value) { this.value = value; }

	public static Vendor fromValue(String value) {
		for(Vendor iter : Vendor.values()) {
			if(iter.value.equalsIgnoreCase(value)) {
				return iter;
			}
		}
		return null;
	}
}
