// Stand-in for the Samsung Apps in-app purchase SDK "Plasma" (not served): no store is reachable, so
// every purchase request finishes with a failure status.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Plasma {
    /** Status reported for every request: the store service is not available here. */
    public static final int STATUS_SERVICE_UNAVAILABLE = -1;

    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity) {
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    public boolean requestPurchaseItem(final int transactionId, String itemId) {
        final PlasmaListener listener = mListener;
        if (listener == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseItemFinished(transactionId, STATUS_SERVICE_UNAVAILABLE, null);
            }
        });
        return true;
    }
}
