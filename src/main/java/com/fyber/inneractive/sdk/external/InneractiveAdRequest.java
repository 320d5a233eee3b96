/*
 * One ad request for a unit with a random UUID id; the unit config is looked up anew on each call,
 * so it follows spot list updates.
 */
package com.fyber.inneractive.sdk.external;

import com.fyber.inneractive.sdk.config.AdUnitConfig;
import com.fyber.inneractive.sdk.config.ConfigManager;

import java.util.UUID;

public class InneractiveAdRequest {
    public final String requestId = UUID.randomUUID().toString();
    private final String unitId;

    public InneractiveAdRequest(String unitId) {
        this.unitId = unitId;
    }

    public AdUnitConfig getSelectedUnitConfig() {
        return ConfigManager.getAdUnitConfig(unitId);
    }
}
