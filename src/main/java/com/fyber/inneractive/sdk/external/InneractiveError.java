/*
 * An error from the library: an error code with a free-text description, both fixed at
 * construction and read through getters.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveError {
    private final InneractiveErrorCode errorCode;
    private final String description;

    public InneractiveError(InneractiveErrorCode errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public InneractiveErrorCode getErrorCode() {
        return errorCode;
    }

    public String description() {
        return description;
    }
}
