// Stand-in for the Amazon IAP Receipt.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId, sku;
    public final boolean consumable;

    public Receipt(String receiptId, String sku, boolean consumable) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.consumable = consumable;
    }

    public String getReceiptId() { return receiptId; }
    public String getSku() { return sku; }
    /**
     * This is always false here, while Amazon reports cancelled receipts.
     */
    public boolean isCanceled() { return false; }
}
