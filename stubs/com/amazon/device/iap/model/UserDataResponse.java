// Stand-in for the Amazon IAP UserDataResponse.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;

    /**
     * Unlike Amazon's response, this lacks a user id and marketplace.
     */
    public UserDataResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() { return status; }
}
