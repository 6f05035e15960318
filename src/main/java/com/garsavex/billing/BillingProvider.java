package com.garsavex.billing;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;

import java.util.List;

/**
 * Base for store-specific billing. Call init before anything else; until then mActivity and
 * mBillingListener are null.
 */
public abstract class BillingProvider {

	protected Activity mActivity;

	protected BillingListener mBillingListener;

	public final void init(Activity activity, BillingListener listener) {
		mActivity = activity;
		mBillingListener = listener;

		// Fields are assigned first because doInit implementations read them.
		doInit();
	}

	protected abstract void doInit();
	
	/**
	 * Handles the activity result from the billing activity.
	 * @return true if the code-result was handled by the billing provider
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {		
		// The default reports the result as unhandled, leaving it to the activity.
		return false;
	}
	
	/**
	 * Retrieves the resource id for the billing not supported message.
	 * @return the resource id for the billing not supported message
	 */
	public int getResourceBillingNotSupported() {
		return R.string.billing_not_supported;
	}
	
	/**
	 * Message resource for a failed purchase; unlike the not-supported message, no provider here
	 * overrides it.
	 */
	public int getResourceBillingFailed() {
		return R.string.billing_failed;
	}

	public abstract void startBilling(PurchasableItem item);

	public abstract void checkBillingSupported();

	public abstract void destroy();



	/**
	 * Asynchronously retrieves information (prices, status) of product with the given ids.
	 * Should retrieve only the status of item (i.e. if it's purchased or not) on restore.
	 * 
	 * @param ids a list of the needed product ids to retrieve details for
	 */
	public abstract void retrieveInAppPurchaseDetails(List<String> ids);
	
	/**
	 * Gets all owned item's data. Sends notification to the provided billing listener.
	 * Complete data is sent every time (i.e. a data set consisting of all purchased items).
	 */
	public abstract void retrievePurchasedItems();
		
	/**
	 * Consumes items that were purchased.
	 * 
	 * @param skus the ids of the items to consume or null to consume all
	 */
	public abstract void consumePurchases(List<String> skus);
}
