/*
 * Turns the "spots" array of a JSON object into a fresh list of SpotConfig objects. Each spot's
 * sections are filled by the per-section parsers, and its units by SpotConfig.parseUnits.
 * parseSpots returns the list and does not set the tag, label, kind or spots fields of this class.
 */
package com.fyber.inneractive.sdk.config.placement;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpotListConfig {
	public String                   tag;
	public String                   label;

  public Kind                     kind;

	public List<SpotConfig>         spots      = null;

  /**
   * jso must be non-null, because calling optJSONArray on null throws NullPointerException. A
   * missing or non-array "spots" key gives an empty list, never null.
   */
  public static List<SpotConfig> parseSpots(final JSONObject jso) {
    List<SpotConfig> spots = new ArrayList<SpotConfig>();

    JSONArray spotList = jso.optJSONArray("spots");
    if(spotList != null) {
      for(int idx = 0; idx < spotList.length(); ++idx) {
        // Entries that are not objects are skipped.
        JSONObject spotJSO = spotList.optJSONObject(idx);
        if(spotJSO != null) {
          String id = spotJSO.optString("id", null);
          // spots without an id are skipped
          if(!TextUtils.isEmpty(id)) {
            SpotConfig spot = new SpotConfig();
            spot.id = id;
            // Kept as raw text; a missing key leaves it null, and getActive passes it through as
            // is.
            spot.active = spotJSO.optString("isActive", null);
            spot.display = DisplayConfig.parse(spotJSO.optJSONObject("display"));
            spot.monitor = TrackConfig.parse(spotJSO.optJSONObject("monitor"));
            spot.nativeConfig = NativeConfig.parse(spotJSO.optJSONObject("native"));
            spot.videoConfig = VideoConfig.parse(spotJSO.optJSONObject("video"));
            spot.viewability = ViewabilityConfig.parse(spotJSO.optJSONObject("viewability"));
            spot.units = SpotConfig.parseUnits(spotJSO.optJSONArray("units"));
            spots.add(spot);
          }
        }
      }
    }

    return spots;
  }
}
