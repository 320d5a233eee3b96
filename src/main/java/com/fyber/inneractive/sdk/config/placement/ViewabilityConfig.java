/*
 * Parses a viewability section into pause and play percentages and a set of vendors. Each one
 * stays null when its key is absent. Unlike TrackConfig, any non-null input yields a config
 * object, even one with every field null.
 */
package com.fyber.inneractive.sdk.config.placement;

import android.text.TextUtils;

import com.fyber.inneractive.sdk.config.enums.Vendor;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewabilityConfig {
  public Integer         pausePercent;
  public Integer         playPercent;
  public Set<Vendor>     vendors = null;

  public static ViewabilityConfig parse(final JSONObject jso) {
    ViewabilityConfig viewability = null;

    if(jso != null) {
      // Integer.MIN_VALUE marks a missing or non-numeric key and is mapped to null below. A real
      // value equal to it would also read as unset.
      final int DEFAULT = Integer.MIN_VALUE;
      int pause  = jso.optInt("pausePct", DEFAULT);
      int play   = jso.optInt("playPct", DEFAULT);

      viewability = new ViewabilityConfig();
      viewability.pausePercent = (pause == DEFAULT) ? null : Integer.valueOf(pause);
      viewability.playPercent  = (play == DEFAULT) ? null : Integer.valueOf(play);

      JSONArray vndrJSO = jso.optJSONArray("vendor");
      // A missing "vendor" array leaves vendors null. A present array gives a set, which can be
      // empty.
      if(vndrJSO != null) {
        Set<Vendor> vnd = new LinkedHashSet<Vendor>();
        for(int i = 0;i < vndrJSO.length(); ++i) {
          // Entries are read as text and those that come back empty are skipped. Unmapped names
          // are dropped, and duplicates collapse in the LinkedHashSet, which keeps first-seen
          // order.
          String elem = vndrJSO.optString(i, null);
          if(!TextUtils.isEmpty(elem)) {
            Vendor vendor = Vendor.fromValue(elem);
            if(vendor != null) {
              vnd.add(vendor);
            }
          }
        }
        viewability.vendors = vnd;
      }

      return viewability;
    }

    return viewability;
  }
}
