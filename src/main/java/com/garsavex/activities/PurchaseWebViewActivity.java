package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.PurchaseWebViewFragment;

/**
 * Web purchase page; keeps the title handling of WebViewActivity. The fragment returns its
 * confirm or cancel result with the "purchasable_item_key" extra.
 */
public class PurchaseWebViewActivity extends WebViewActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return PurchaseWebViewFragment.class;
    }
}
