// Stand-in for the Amazon in-app purchasing SDK v1 (not served; amazon-appstore-sdk 3.x is a different API).
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
        mStatus = status;
        mReceipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
