/*
 * Holds untyped config values by key and reads them as strings, integers, doubles or booleans.
 * Each typed getter accepts a native value or its text form, and returns null, or the given
 * default, when the key is missing or the text does not parse.
 */
package com.fyber.inneractive.sdk.config.remote;

import java.util.HashMap;
import java.util.Map;

public class ConfigStore {
	public Map<String, Object> values = new HashMap<String, Object>();

	public String getString(String key, String defaultValue) {
		Object value = this.values.get(key);
		return (value == null) ? defaultValue : value.toString();
	}

	public String getString(String key) {
		return this.getString(key, null);
	}

	public Integer getInteger(String key) {
		Object value = this.values.get(key);
		// A Number is narrowed, so 2.9 gives 2 and a Long beyond int range loses its high bits.
		if(value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			// Text is trimmed first, so " 42 " gives 42, while "4.5" throws inside and gives null.
			return (value == null) ? null : Integer.valueOf(value.toString().trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	public int getInt(String key, int defaultValue) {
		Integer value = this.getInteger(key);
		return (value != null) ? value.intValue() : defaultValue;
	}

	public Double getDouble(String key) {
		Object value = this.values.get(key);
		if(value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return (value == null) ? null : Double.valueOf(value.toString().trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	public double getDouble(String key, double defaultValue) {
		Double value = this.getDouble(key);
		return (value != null) ? value.doubleValue() : defaultValue;
	}

	public Boolean getBoolean(String key) {
		Object value = this.values.get(key);
		if(value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = (value == null) ? null : value.toString().trim();
		// Only the words true and false, in any case, count; "1" or "yes" gives null.
		if("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text);
		}
		return null;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Boolean value = this.getBoolean(key);
		return (value != null) ? value.booleanValue() : defaultValue;
	}
}
