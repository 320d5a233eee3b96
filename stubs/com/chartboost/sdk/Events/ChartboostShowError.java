// Stand-in for the Chartboost SDK: the banner show error (why the show failed).
package com.chartboost.sdk.Events;

import com.chartboost.sdk.Model.CBError;

public final class ChartboostShowError {
    public final CBError.CBImpressionError code;

    public ChartboostShowError(CBError.CBImpressionError code) { this.code = code; }
}
