/*
 * Carries one restored package purchase as plain read-only data: language, name, linked user id
 * and email, sale id and purchase date. RestorePurchasesSuccessfulEvent collects these records
 * into a list; unlike PackageMobileSale, this class is not Serializable.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.Date;

public class PackageRestoredPurchase
{
    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;
    private final Date mPurchaseDate;

    public PackageRestoredPurchase(final Language language, final String name, final long linkedUserId, final String linkedUserEmail, final long mobileSaleId, final Date purchaseDate)
    {
        mLanguage = language;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMobileSaleId = mobileSaleId;
        // Keeps the caller's Date reference, and getPurchaseDate returns that same object, so
        // changing it from either side changes the date this record reports.
        mPurchaseDate = purchaseDate;
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    public String getName()
    {
        return mName;
    }

    public long getLinkedUserId()
    {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail()
    {
        return mLinkedUserEmail;
    }

    public long getMobileSaleId()
    {
        return mMobileSaleId;
    }

    public Date getPurchaseDate()
    {
        return mPurchaseDate;
    }
}
