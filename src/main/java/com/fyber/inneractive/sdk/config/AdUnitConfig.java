package com.fyber.inneractive.sdk.config;

import com.fyber.inneractive.sdk.config.placement.SpotConfig;
import com.fyber.inneractive.sdk.config.placement.UnitConfig;

/** A unit's config with the spot it belongs to. */
public final class AdUnitConfig {
    public final SpotConfig spot;
    public final UnitConfig unit;

    AdUnitConfig(SpotConfig spot, UnitConfig unit) {
        this.spot = spot;
        this.unit = unit;
    }
}
