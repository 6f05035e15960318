/*
 * Shows a purchase page in a web view and reports the user's choice back to the calling activity
 * as a result code. Script on the page calls confirmPurchase through the "confirmButton" object or
 * cancelPurchase through the "cancelButton" object. Both calls, and the back button, go through
 * returnToBilling. It attaches the purchasable item read from the fragment arguments, sets the
 * activity result and finishes. The cache is cleared each time a page finishes loading.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.billing.PurchasableItem;

public class PurchaseWebViewFragment extends WebViewFragment
{
    public static final String PRUCHASABLE_ITEM_KEY = "purchasable_item_key";
    /**
     * Result codes passed to setResult: 2 when the page confirms, 3 when it cancels or the user
     * presses back.
     */
    public static final int WEB_PURCHASE_CONFIRMED_INTENT = 2;
    public static final int WEB_PURCHASE_CANCELED_INTENT = 3;

    public static final String PURCHASE_PARAMETER_PRICE = "price";
    public static final String PURCHASE_PARAMETER_TITLE = "title";
    public static final String PURCHASE_PARAMETER_COVER = "cover";
    public static final String PURCHASE_PARAMETER_PRODUCT_ID = "product_id";
    public static final String PURCHASE_PARAMETER_PLATFORM = "platform";

    private PurchasableItem mPurchasableItem;
    private Intent mReturnIntent;

    /**
     * Builds an intent that carries mPurchasableItem under PRUCHASABLE_ITEM_KEY, sets it as the
     * activity result with the given code, then finishes. The item is whatever onViewCreated read
     * from the arguments, so the result carries it only after onViewCreated has run.
     */
    private void returnToBilling(int resultCode)
    {
        mReturnIntent = new Intent();
        mReturnIntent.putExtra(PRUCHASABLE_ITEM_KEY, mPurchasableItem);
        getActivity().setResult(resultCode, mReturnIntent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // bind our listener to the web view (basically, just clears the cache)
        mWebView.setWebViewClient(new PurchaseWebViewClient());
       	mWebView.getSettings().setJavaScriptEnabled(true);
       	// Registered under the name "confirmButton", so page script reaches this method as
       	// confirmButton.confirmPurchase().
       	mWebView.addJavascriptInterface(new Object()
       	{
       	    @JavascriptInterface
       	    public void confirmPurchase()
       	    {
       	    	returnToBilling(WEB_PURCHASE_CONFIRMED_INTENT);
       	    }
       	}, "confirmButton");
           	mWebView.addJavascriptInterface(new Object()
           	{
           	    @JavascriptInterface
           	    public void cancelPurchase()
           	    {
           	    	returnToBilling(WEB_PURCHASE_CANCELED_INTENT);
           	    }
           	}, "cancelButton");

        mPurchasableItem = (PurchasableItem)getArguments().getSerializable(PRUCHASABLE_ITEM_KEY);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onBackPressed()
    {
    	returnToBilling(WEB_PURCHASE_CANCELED_INTENT);
        return super.onBackPressed();
    }

    /**
     * Bare bones WebViewClient implementation (we just need the callbacks).
     *
     */
    private final class PurchaseWebViewClient extends WebViewClient
    {
        /**
         * Clear the cache!
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if(mWebView != null)
            {
                // clear the cache
                mWebView.clearCache(true);    // false cleans only memory (true, cleans disk)

                super.onPageFinished(view, url);
            }
        }
    }
}
