// Stand-in for the Amazon IAP PurchaseResponse.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final Receipt receipt;

    /**
     * Unlike Amazon's PurchaseResponse, this carries no user data.
     */
    public PurchaseResponse(RequestId requestId, RequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.receipt = receipt;
    }

    public RequestId getRequestId() { return requestId; }
    public RequestStatus getRequestStatus() { return status; }
    public Receipt getReceipt() { return receipt; }
}
