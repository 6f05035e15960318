// Stand-in for the Samsung Apps in-app purchase SDK "Plasma" (not served).
package com.samsungapps.plasma;

public class PurchaseTicket {
    private final String mPurchaseId;

    public PurchaseTicket(String purchaseId) {
        mPurchaseId = purchaseId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }
}
