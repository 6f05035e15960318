// Stand-in for the Amazon in-app purchasing SDK v1 (not served; amazon-appstore-sdk 3.x is a different API):
// no store is reachable, so every purchase fails and no item data is known.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Set;

public final class PurchasingManager {
    private static BasePurchasingObserver sObserver;
    private static int sRequestCount;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                sObserver.onPurchaseResponse(
                        new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                sObserver.onItemDataResponse(new ItemDataResponse(new HashMap<String, Item>()));
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++sRequestCount);
    }

    private static void deliver(Runnable response) {
        if (sObserver != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
