/*
 * Single-fragment screen that hosts GiftUnlimitedPackageFragment. newIntent packs a package deal
 * and its purchase source as extras. Activity results are passed on to the hosted fragment after
 * the superclass has handled them.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.GiftUnlimitedPackageFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.models.PackageDeal;

/**
 * Activity which allows gifting of Unlimited offline GarsaVex package
 */
public class GiftUnlimitedPackageActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return GiftUnlimitedPackageFragment.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AbstractFragment childFragment = getChildFragment();
        // When there is no child fragment, the result is not forwarded anywhere.
        if (childFragment != null) {
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

	public static Intent newIntent(PackageDeal packageDeal, Context packageContext,
								   PurchaseSource purchaseSource){
		// Both objects go in through putExtra, so each must be Parcelable or Serializable.
		final Intent intent = new Intent(packageContext, GiftUnlimitedPackageActivity.class);
		intent.putExtra("KEY_GIFT_PACKAGE", packageDeal);
		intent.putExtra("KEY_PURCHASE_SOURCE", purchaseSource);
		return intent;
	}
}
