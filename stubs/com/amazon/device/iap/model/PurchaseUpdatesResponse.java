// Stand-in for the Amazon IAP PurchaseUpdatesResponse.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final List<Receipt> receipts;

    /**
     * Unlike Amazon's response, this lacks a request id, user data and a hasMore flag.
     */
    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() { return status; }
    public List<Receipt> getReceipts() { return receipts; }
}
