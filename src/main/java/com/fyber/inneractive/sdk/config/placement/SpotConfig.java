/*
 * Holds one spot's parsed settings and exposes its video section and active flag through the
 * VideoSource and Activatable contracts. parseUnits turns a JSON array of unit objects into
 * UnitConfig entries. It fills each entry with the same section parsers (display, monitor, native,
 * video, viewability) that SpotListConfig applies to the spot itself.
 */
package com.fyber.inneractive.sdk.config.placement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpotConfig implements ConfigContract.VideoSource, ConfigContract.Activatable {
	public String                     id;

	/**
	 * Raw "isActive" text as read by SpotListConfig, which getActive returns unchanged.
	 */
	String                            active;

  public DisplayConfig              display;
	public TrackConfig                monitor;
	NativeConfig                      nativeConfig;
	public VideoConfig                videoConfig;
	public ViewabilityConfig          viewability;

	/**
	 * Stays null until SpotListConfig.parseSpots assigns the result of parseUnits, which is never
	 * null.
	 */
	public List<UnitConfig>           units = null;

	/**
	 * Returns an empty list for a null or empty array. Entries that are not objects are skipped,
	 * so [ {...}, 5, {...} ] gives two units.
	 */
	static List<UnitConfig> parseUnits(final JSONArray units) {
		List<UnitConfig> result;
		if((units == null) || (units.length() == 0)) {
			result = new ArrayList<UnitConfig>();
		} else {
			result = new ArrayList<UnitConfig>();
			for(int idx = 0; idx < units.length(); ++idx) {
				JSONObject unitJSO = units.optJSONObject(idx);
				if(unitJSO != null) {
					UnitConfig unit = new UnitConfig();
					// A missing id or spotId stays null here, unlike SpotListConfig, which drops
					// spots that have no id.
					unit.id = unitJSO.optString("id", null);
					unit.spotId = unitJSO.optString("spotId", null);
					unit.display = DisplayConfig.parse(unitJSO.optJSONObject("display"));
					unit.monitor = TrackConfig.parse(unitJSO.optJSONObject("monitor"));
					unit.nativeConfig = NativeConfig.parse(unitJSO.optJSONObject("native"));
					unit.videoConfig = VideoConfig.parse(unitJSO.optJSONObject("video"));
					unit.viewability = ViewabilityConfig.parse(unitJSO.optJSONObject("viewability"));
					result.add(unit);
				}
			}
		}
		return result;
	}

	@Override
	public final VideoConfig getVideoConfig() {
		return this.videoConfig;
	}

	@Override
	public final String getActive() {
		return this.active;
	}
}
