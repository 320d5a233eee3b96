/*
 * Error codes, each marked as counted in failure metrics or not; NO_FILL alone is excluded and the
 * other four are included.
 */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    CONNECTION_ERROR(Metricable.INCLUDED_IN_FAILED_METRICS),
    CONNECTION_TIMEOUT(Metricable.INCLUDED_IN_FAILED_METRICS),
    LOAD_TIMEOUT(Metricable.INCLUDED_IN_FAILED_METRICS),
    SERVER_INVALID_RESPONSE(Metricable.INCLUDED_IN_FAILED_METRICS),
    NO_FILL(Metricable.EXCLUDED_FROM_FAILED_METRICS);

    /**
     * Whether errors of a code count toward failed metrics.
     */
    public enum Metricable {
        INCLUDED_IN_FAILED_METRICS,
        EXCLUDED_FROM_FAILED_METRICS
    }

    private final Metricable metricable;

    InneractiveErrorCode(Metricable metricable) {
        this.metricable = metricable;
    }

    public Metricable getMetricable() {
        return metricable;
    }
}
