// Stand-in for the Chartboost SDK: the banner cache error (why the cache failed).
package com.chartboost.sdk.Events;

import com.chartboost.sdk.Model.CBError;

public final class ChartboostCacheError {
    public final CBError.CBImpressionError code;

    public ChartboostCacheError(CBError.CBImpressionError code) { this.code = code; }
}
