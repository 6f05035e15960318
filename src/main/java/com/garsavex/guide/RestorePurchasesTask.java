/*
 * Passes a list of in-app purchase records, a store-only flag, a user id and a language to
 * GuideManager.restorePurchases on an AsyncTask background thread, with no result.
 */
package com.garsavex.guide;

import android.os.AsyncTask;

import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.models.Language;

import java.util.List;

public class RestorePurchasesTask extends AsyncTask<Void, Void, Void>
{
    private List<InAppPurchaseInformation> mPurchaseInformationList;
    private boolean mStoreOnly;
    private final long mUserId;
    private Language mLanguage;

    public RestorePurchasesTask(final List<InAppPurchaseInformation> purchaseInformationList,
                                final boolean storeOnly, final long userId, final Language language)
    {
        mPurchaseInformationList = purchaseInformationList;
        mStoreOnly = storeOnly;
        mUserId = userId;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
        // The storeOnly flag passes through unchanged; restorePurchases decides its effect.
        GuideManager.getInstance().restorePurchases(mPurchaseInformationList, mStoreOnly, mUserId, mLanguage);
        // Both reference fields are cleared after the call, so the finished task holds neither the
        // purchase list nor the Language; since AsyncTask allows execute only once per instance,
        // they are never needed again.
        mPurchaseInformationList = null;
        mLanguage = null;
        return null;
    }
}
