// Stand-in for the Chartboost SDK: the banner click event (the banner's location).
package com.chartboost.sdk.Events;

public final class ChartboostClickEvent {
    public final String location;

    public ChartboostClickEvent(String location) { this.location = location; }
}
