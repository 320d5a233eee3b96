/*
 * Builds a DisplayConfig from a JSON object and leaves each field null when its key is absent, so
 * callers can tell an unset value from a set one. A null input gives a null result, not an empty
 * config.
 */
package com.fyber.inneractive.sdk.config.placement;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;

import org.json.JSONObject;

public final class DisplayConfig {
	public Boolean          closeable;
	public UnitDisplayType  displayType;

	public Integer          hideDelay;

	public Integer          refreshInterval;

	public static DisplayConfig parse(final JSONObject jso) {
		DisplayConfig display = null;

		if(jso != null) {
			display = new DisplayConfig();

			// Integer.MIN_VALUE marks a missing or non-numeric key, because optInt returns this
			// fallback in those cases; a real value equal to it would also read as unset.
			final int DEFAULT = Integer.MIN_VALUE;
			int hide     = jso.optInt("hide", DEFAULT);
			int refresh  = jso.optInt("refresh", DEFAULT);

			display.displayType = UnitDisplayType.fromValue(jso.optString("unitDisplayType"));

			// An absent "close" key gives null. A present "close" that is not a boolean gets the
			// fallback and reads as true.
			display.closeable   = jso.has("close") ? Boolean.valueOf(jso.optBoolean("close", true)) : null;
			display.hideDelay = (hide == DEFAULT) ? null : Integer.valueOf(hide);
			display.refreshInterval = (refresh == DEFAULT) ? null : Integer.valueOf(refresh);
		}

		return display;
	}
}
