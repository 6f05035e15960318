/*
 * Adapts the generic billing provider to the Amazon purchasing API: it registers an in-app
 * observer that passes results to the listener, and it sends purchase and item-data requests to
 * PurchasingManager. Results are not returned here; they arrive later through that observer.
 */
package com.garsavex.billing;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garsavex.R;
import com.garsavex.billing.amazon.AmazonInappObserver;
import com.garsavex.helpers.TwLog;

import java.util.HashSet;
import java.util.List;

public class AmazonProvider extends BillingProvider {

	private AmazonInappObserver mInAppObserver;

	@Override
	public void checkBillingSupported() {
		
	}

	@Override
	public void destroy() {
	
	}

	@Override
	public int getResourceBillingNotSupported() {
		return R.string.amazon_billing_not_supported;
	}

	@Override
	public void doInit() {
		// The guard means the observer is created and registered only once per provider instance,
		// and it keeps the listener that was present at that first init.
		if (mInAppObserver == null) {
			mInAppObserver = new AmazonInappObserver(mActivity.getApplicationContext()); // create the InApp observer
			mInAppObserver.setBillingListener(mBillingListener);
			PurchasingManager.registerObserver(mInAppObserver);
		}

	}

	@Override
	public void startBilling(PurchasableItem item) {
		// Only the request id is logged; the outcome reaches mBillingListener through the
		// registered observer.
		String requestId = PurchasingManager.initiatePurchaseRequest(item.getInAppProductId());
		TwLog.d(getClass(), "DDEBUG: AMAZON; request id: " + requestId);
	}

	@Override
	public void retrieveInAppPurchaseDetails(List<String> skuList) {
		if (skuList == null || skuList.isEmpty()) {
			TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
			return;
		}
		// The HashSet drops duplicate SKUs before the request is sent.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(skuList));		
	}

	@Override
	public void retrievePurchasedItems() {
		
	}
	
	@Override
	public void consumePurchases(List<String> skus) {
		
	}

}
