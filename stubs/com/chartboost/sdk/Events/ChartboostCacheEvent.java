// Stand-in for the Chartboost SDK: the banner cache event (the banner's location).
package com.chartboost.sdk.Events;

public final class ChartboostCacheEvent {
    public final String location;

    public ChartboostCacheEvent(String location) { this.location = location; }
}
