// Stand-in for the Chartboost SDK: the banner show event (the banner's location).
package com.chartboost.sdk.Events;

public final class ChartboostShowEvent {
    public final String location;

    public ChartboostShowEvent(String location) { this.location = location; }
}
