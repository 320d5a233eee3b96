/*
 * Parses the "native" JSON section into a NativeConfig that holds only its unit display type.
 */
package com.fyber.inneractive.sdk.config.placement;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;

import org.json.JSONObject;

public final class NativeConfig {
	public UnitDisplayType displayType;

	public static NativeConfig parse(final JSONObject jso) {
		NativeConfig native_ = null;
		if(jso != null) {
			NativeConfig result = new NativeConfig();
			UnitDisplayType value = UnitDisplayType.fromValue(jso.optString("unitDisplayType"));
			// The result is null both for null input and when fromValue yields null, so a non-null
			// result always carries a display type.
			if(value != null) {
				result.displayType = value;
				native_ = result;
			}
		}

		return native_;
	}
}
