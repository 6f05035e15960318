package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;

/**
 * Purchase screen for a guide or package deal. The fragment is chosen by
 * {@link PurchaseFragment#newInstance(PurchasableItem, Context)} from the item passed under
 * "KEY_PURCHASABLE_ITEM"; "KEY_PURCHASE_SOURCE" is optional.
 */
public class PurchaseActivity extends SingleFragmentActivity {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.activity_purchase;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return PurchaseFragment.class;
    }

    @Override
    protected AbstractFragment createFragment() {
        // A missing extra gives null, which is passed to newInstance unchanged; any other stored
        // type fails this cast.
        PurchasableItem item = (PurchasableItem) getIntent().getSerializableExtra("KEY_PURCHASABLE_ITEM");
        return PurchaseFragment.newInstance(item, this);
    }

    /**
     * Billing flows report to the activity, so results are forwarded to the purchase fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is found by its tag; if none is attached, the result goes no further than
        // the activity.
        AbstractFragment childFragment = getChildFragment();
        if (childFragment != null) {
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keys must match the one read in createFragment; purchaseSource may be null.
     */
    public static Intent newPurchaseIntent(PurchasableItem item, PurchaseSource purchaseSource, Context context) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        intent.putExtra("KEY_PURCHASABLE_ITEM", item);
        intent.putExtra("KEY_PURCHASE_SOURCE", purchaseSource);
        return intent;
    }
}
