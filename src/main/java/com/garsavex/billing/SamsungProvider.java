package com.garsavex.billing;

import com.samsungapps.plasma.Plasma;
import com.garsavex.R;
import com.garsavex.billing.samsung.PlasmaPurchaseListener;
import com.garsavex.helpers.TwLog;

import java.util.List;

public class SamsungProvider extends BillingProvider {

	@Override
	public void doInit() {
		// does nothing here
	}

	@Override
	public int getResourceBillingNotSupported() {
		return R.string.samsung_billing_not_supported;
	}

	@Override
	public void startBilling(PurchasableItem item) {

		//send purchase request
		TwLog.v(getClass(),"DDEBUG SAMSUNG: " + item.getMarketProductCode());
		// A new Plasma client is built on every purchase, bound to the activity and the product
		// group id from resources.
		Plasma plasma = new Plasma(mActivity.getResources().getString(R.string.samsung_product_group_id), mActivity);
		// The result arrives later through this listener, which forwards it to mBillingListener.
		plasma.setPlasmaListener(new PlasmaPurchaseListener(mBillingListener));
		int transactionId = 0;
		plasma.requestPurchaseItem(transactionId++,item.getMarketProductCode()); 
		//listener above will get results back
	}

	@Override
	public void destroy() {
		// does nothing
	}
	
	@Override
	public void checkBillingSupported() {
		//we don't check in case of samsung, just continue
	}

	@Override
	public void retrievePurchasedItems() {
		// does nothing
	}

	@Override
	public void consumePurchases(List<String> purchases) {
		// does nothing
	}

	@Override
	public void retrieveInAppPurchaseDetails(List<String> SKUList) {
		// only logs empty requests, details are not retrieved
		if(SKUList==null||SKUList.isEmpty()){
			TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
			return;
		}
	}

}
