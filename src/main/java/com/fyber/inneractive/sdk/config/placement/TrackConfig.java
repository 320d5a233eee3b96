/*
 * Parses a "monitor" section's "track" string array into an ordered set of Track values, dropping
 * empty strings and values that fromValue does not map.
 */
package com.fyber.inneractive.sdk.config.placement;

import android.text.TextUtils;

import com.fyber.inneractive.sdk.config.enums.Track;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackConfig {
	public Set<Track> tracks = null;

  public static TrackConfig parse(final JSONObject jso) {
    TrackConfig monitor = null;

    if(jso != null) {
      final JSONArray tracks = jso.optJSONArray("track");
      // Null input or a missing "track" array gives a null config. An empty array gives a config
      // with an empty set.
      if(tracks != null) {
        monitor = new TrackConfig();
        // LinkedHashSet keeps the order in which values are first seen and drops duplicates, so
        // ["a","a"] adds at most one entry.
        Set<Track> trackfields = new LinkedHashSet<Track>();
        for (int i = 0; i < tracks.length(); ++i) {
          String t = tracks.optString(i);
          if (!TextUtils.isEmpty(t)) {
            Track v = Track.fromValue(t);
            if (v != null) {
              trackfields.add(v);
            }
          }
        }
        monitor.tracks = trackfields;
      }
    }

    return monitor;
  }
}
