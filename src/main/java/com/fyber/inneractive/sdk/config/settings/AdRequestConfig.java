/*
 * ConfigNode for the "ad_request" settings section; copy fills a fresh AdRequestConfig through
 * copyTo.
 */
package com.fyber.inneractive.sdk.config.settings;

public class AdRequestConfig extends ConfigNode {
	public AdRequestConfig() {
		super("ad_request");
	}

	@Override
	public final ConfigNode copy() {
		AdRequestConfig copy = new AdRequestConfig();
		copyTo(copy);
		return copy;
	}
}
