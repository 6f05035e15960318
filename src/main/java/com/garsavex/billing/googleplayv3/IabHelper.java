/*
 * Every billing request fails at once with response code 3, and nothing is ever bought or owned.
 * Each operation that takes a listener calls it synchronously, on the caller's thread, before
 * returning. The synchronous inventory query throws IabException instead. No method keeps state,
 * so the calls may come in any order and may repeat.
 */
package com.garsavex.billing.googleplayv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the in-app billing service. This build has no billing service to bind to: setup,
 * every query, purchase and consumption report BILLING_UNAVAILABLE, so nothing counts as
 * purchased.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Each call builds a new result with code 3, which IabResult treats as a failure.
     */
    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Setup never completes, so this stays false.
     */
    public boolean isSetupDone() {
        return false;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // A null listener is allowed, and the call then has no effect.
        if (listener != null) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    public void flagEndAsync() {
    }

    public void dispose() {
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(unavailable(), null);
        }
    }

    /**
     * Returns false for every request code, so no activity result is ever taken as a purchase
     * result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        throw new IabException(unavailable());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        if (listener != null) {
            // The failure comes with an empty Inventory rather than null, so getAllOwnedSkus on it
            // gives an empty list.
            listener.onQueryInventoryFinished(unavailable(), new Inventory());
        }
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        // There is one result per purchase, in the same order, so results.get(i) belongs to
        // purchases.get(i). The purchases list must not be null, because its size is read even
        // when the listener is null.
        final List<IabResult> results = new ArrayList<>();
        for (int i = 0; i < purchases.size(); i++) {
            results.add(unavailable());
        }
        if (listener != null) {
            listener.onConsumeMultiFinished(purchases, results);
        }
    }
}
