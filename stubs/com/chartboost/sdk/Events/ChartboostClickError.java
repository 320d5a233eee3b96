// Stand-in for the Chartboost SDK: the banner click error (why the click failed).
package com.chartboost.sdk.Events;

import com.chartboost.sdk.Model.CBError;

public final class ChartboostClickError {
    public final CBError.CBImpressionError code;

    public ChartboostClickError(CBError.CBImpressionError code) { this.code = code; }
}
