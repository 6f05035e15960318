/*
 * Receives callbacks from the in-app purchasing SDK's observer base class and passes the relevant
 * ones on to a BillingListener set through setBillingListener. Item data responses become a list
 * of InAppPurchaseInformation objects. Purchase responses are matched on their status to a
 * success, already-owned, invalid-id or generic error callback. The listener has to be set before
 * responses arrive: without it, item data is dropped silently and purchase responses only log an
 * error. Purchase updates, SDK availability and user id responses are only logged.
 */
package com.garsavex.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AmazonInappObserver extends BasePurchasingObserver {
	
	/**
	 * Stays null until setBillingListener is called, and both forwarding callbacks check it before
	 * use.
	 */
	BillingListener mBillingListener = null;

	public AmazonInappObserver(Context context) {
		super(context);
	}

	public void setBillingListener(BillingListener listener){
		mBillingListener = listener;
	}
	
	// map: <SKU, ItemData>
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {

		// The SKU-keyed map's values are walked in HashMap order, so the forwarded list is not
		// sorted by SKU.
		final HashMap<String, Item> iapMap = (HashMap<String, Item>) itemDataResponse.getItemData();
		final ArrayList<InAppPurchaseInformation> inAppInfoList = new ArrayList<InAppPurchaseInformation>();
		// Builds one entry per returned item. An empty map still forwards an empty list.
		for (Item i : iapMap.values()) {
			final InAppPurchaseInformation inAppInfo = new InAppPurchaseInformation(i.getSku(),
					i.getTitle(), i.getDescription(), i.getPrice());
			inAppInfoList.add(inAppInfo);
		}
		
		if(mBillingListener!=null){
			mBillingListener.onInAppInformationRetrieved(inAppInfoList);
		}

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// Check the response status.
		TwLog.d(getClass(), "DDEBUG: AMAZON - on purchase response ");

		// With no listener set, the purchase result is lost after this log line.
		if(mBillingListener==null){
			TwLog.e(getClass(), "ERROR: AMAZON - no billing gragment set");
			return;
		}

		// successful purchase
		if (purchaseResponse.getPurchaseRequestStatus() == 
				PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			TwLog.d(getClass(), "DDEBUG: AMAZON - on purchase SUCCESS");
			final Receipt receipt = purchaseResponse.getReceipt();
			// Only the receipt's SKU is forwarded, and the rest of the receipt is not passed on.
			mBillingListener.onSuccessfulPurchase(receipt.getSku());
		}
		// already owned
		else if(purchaseResponse.getPurchaseRequestStatus() == 
				PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED){
			mBillingListener.onItemAlreadyPurchased();			
		}
		// invalid SKU
		else if(purchaseResponse.getPurchaseRequestStatus() == 
				PurchaseResponse.PurchaseRequestStatus.INVALID_SKU){
			mBillingListener.onInvalidInAppPurchaseId();
		}
		else{
			// Any status other than the three above ends here as an error callback with no detail.
			mBillingListener.onPurchaseError();
		}
	}

	/**
	 * Only logged; no purchase updates reach the listener.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse arg0) {
		
		TwLog.d(getClass(), "DDEBUG: AMAZON - sdk onPurchaseUpdatesResponse: " + arg0);
	}


	@Override
	public void onSdkAvailable(boolean arg0) {
		TwLog.d(getClass(), "DDEBUG: AMAZON - sdk available: " + arg0);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse arg0) {
		TwLog.d(getClass(), "DDEBUG: AMAZON - sdk onGetUserIdResponse: " + arg0);
	}

}
