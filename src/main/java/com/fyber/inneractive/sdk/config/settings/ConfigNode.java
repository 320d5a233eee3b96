/*
 * Layers per-experiment overrides on top of the values held by ConfigStore. Each typed getter
 * first asks the ConfigOverride entries in params and falls back to the stored value only when
 * none of them returns non-null. The primitive getters that take defaults go through the boxed
 * getters, so overrides apply to them as well. Subclasses set their section id through the
 * constructor and implement copy by calling copyTo on a new instance.
 */
package com.fyber.inneractive.sdk.config.settings;

import com.fyber.inneractive.sdk.config.remote.ConfigOverride;
import com.fyber.inneractive.sdk.config.remote.ConfigStore;
import com.fyber.inneractive.sdk.config.remote.Experiment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConfigNode extends ConfigStore {
	public String                      id;
	public List<Experiment>            experiments;
	/**
	 * Keyed by experiment id. The first override found in HashMap iteration order wins, and that
	 * order is unspecified, so two overrides setting the same key have no fixed winner.
	 */
	public Map<String, ConfigOverride> params;

	public ConfigNode(String id) {
		this.id = id;
		this.experiments = new ArrayList<Experiment>();
		this.params = new HashMap<String, ConfigOverride>();
	}

	@Override
	public final String getString(String key, String defaultValue) {
		String override = null;
		// Stops at the first override with a non-null value for key. Example: with params {A:
		// lacks key, B: "x"}, the result is "x", and the stored values are not consulted.
		for(String expid : this.params.keySet()) {
			ConfigOverride conf = this.params.get(expid);
			override = conf.getString(key);
			if(override != null) {
				break;
			}
		}
		// defaultValue is handed to ConfigStore's lookup, so it applies only after every override
		// has returned null.
		return(override == null)? super.getString(key, defaultValue) : override;
	}

	@Override
	public final String getString(String key) {
		// Uses a null default, so the result is null when neither the overrides nor the stored
		// values have key.
		return this.getString(key, null);
	}


	@Override
	public final Integer getInteger(String key) {
		Integer override = null;
		for(String expid : this.params.keySet()) {
			ConfigOverride conf = this.params.get(expid);
			override = conf.getInteger(key);
			if(override != null) {
				break;
			}
		}
		return(override == null)? super.getInteger(key) : override;
	}

	@Override
	public final int getInt(String key, int defaultValue) {
		// Goes through getInteger so that experiment overrides also win here. defaultValue is used
		// only when every source gives null.
		Integer value = this.getInteger(key);
		return(value != null)? value.intValue() : defaultValue;
	}


	@Override
	public final Double getDouble(String key) {
		Double override = null;
		for(String expid : this.params.keySet()) {
			ConfigOverride conf = this.params.get(expid);
			override = conf.getDouble(key);
			if(override != null) {
				break;
			}
		}
		return(override == null)? super.getDouble(key) : override;
	}

	@Override
	public final double getDouble(String key, double defaultValue) {
		// Same layering as getInt: overrides first, then stored values, then defaultValue.
		Double value = this.getDouble(key);
		return(value != null)? value.doubleValue() : defaultValue;
	}


	@Override
	public final Boolean getBoolean(String key) {
		Boolean override = null;
		for(String expid : this.params.keySet()) {
			ConfigOverride conf = this.params.get(expid);
			override = conf.getBoolean(key);
			if(override != null) {
				break;
			}
		}
		return(override == null)? super.getBoolean(key) : override;
	}

	@Override
	public final boolean getBoolean(String key, boolean defaultValue) {
		// Same layering as getInt: overrides first, then stored values, then defaultValue.
		Boolean value = this.getBoolean(key);
		return(value != null)? value.booleanValue() : defaultValue;
	}

	@Override
	public String toString() {
		// Prints values and experiments but not the override map in params.
		return String.format("id: %s, params: %s exp: %s", this.id, this.values, this.experiments);
	}

  public abstract ConfigNode copy();


  /**
   * dst shares the same values reference. experiments and params go into new collections, so
   * adding to or removing from the copy's lists does not touch the original, while the Experiment
   * and ConfigOverride objects inside are shared.
   */
  protected final void copyTo(ConfigNode dst) {
		dst.id = this.id;
		dst.values = this.values;
		dst.experiments = new ArrayList<Experiment>(this.experiments);
		dst.params      = new HashMap<String, ConfigOverride>(this.params);
  }
}
