/*
 * Holds the parsed spot list for the whole process and finds a unit's config by id. update
 * replaces the list in one volatile write, so a lookup sees either the old list or the new one.
 */
package com.fyber.inneractive.sdk.config;

import com.fyber.inneractive.sdk.config.placement.SpotConfig;
import com.fyber.inneractive.sdk.config.placement.SpotListConfig;
import com.fyber.inneractive.sdk.config.placement.UnitConfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ConfigManager {
    private static volatile List<SpotConfig> spots = new ArrayList<SpotConfig>();

    private ConfigManager() {
    }

    /** Takes the spot list served to the library. */
    public static List<SpotConfig> update(JSONObject spotList) {
        spots = SpotListConfig.parseSpots(spotList);
        return spots;
    }

    /**
     * Searches spots in order and returns the first unit whose id matches; a null id or no match
     * gives null.
     */
    public static AdUnitConfig getAdUnitConfig(String unitId) {
        if (unitId == null) {
            return null;
        }
        for (SpotConfig spot : spots) {
            for (UnitConfig unit : spot.units) {
                if (unitId.equals(unit.id)) {
                    return new AdUnitConfig(spot, unit);
                }
            }
        }
        return null;
    }
}
