/*
 * An error that also keeps the Throwable that caused it; getCause returns it as given, possibly
 * null.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveInfrastructureError extends InneractiveError {
    private final Throwable cause;

    public InneractiveInfrastructureError(InneractiveErrorCode errorCode, String description, Throwable cause) {
        super(errorCode, description);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
