/*
 * Adapts Plasma SDK callbacks to the BillingListener given at construction, and SamsungProvider
 * creates a new one for each purchase request. Only onPurchaseItemFinished forwards anything: it
 * maps the status code to success, cancellation, an invalid id, or an error that carries the code.
 * The other three callbacks only log. They read their payloads only when the status code is zero.
 */
package com.garsavex.billing.samsung;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.garsavex.billing.BillingListener;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;

public class PlasmaPurchaseListener implements PlasmaListener {
	
	/**
	 * Every purchase result goes to this listener. It is never null-checked, so it has to be
	 * supplied.
	 */
	BillingListener mBillingListener;
	
	public PlasmaPurchaseListener(BillingListener listener){
		mBillingListener = listener;
	}

	/* (non-Javadoc)
	 * @see com.samsungapps.plasma.PlasmaListener#onItemInformationListReceived(int, int, java.util.ArrayList)
	 */
	@Override
	public void onItemInformationListReceived(int transactionId, int errorCode, ArrayList<ItemInformation> itemInfoList) {
		TwLog.d(getClass(), "DDEBUG onItemInformationListReceived: transactionId: " + transactionId + ", statusCode: " + errorCode);
		// The item list is read only on status zero. Any other code gets just the log line above.
		if (errorCode == 0) {
			for (ItemInformation info : itemInfoList) {
				String itemId = info.getItemId();
				TwLog.d(getClass(), "DDEBUG itemId: "+itemId);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.samsungapps.plasma.PlasmaListener#onPurchaseItemFinished(int, int, com.samsungapps.plasma.PurchasedItemInformation)
	 */
	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedInfo) {
		
		TwLog.d(getClass(), "DDEBUG onPurchaseItemFinished: transactionId: " + transactionId + ", statusCode: " + statusCode);

		switch (statusCode ) {
		// purchasedInfo is dereferenced only in this branch, for status zero.
		case 0: {
			//success
			String itemId = purchasedInfo.getItemId();
			mBillingListener.onSuccessfulPurchase(itemId);
			break;
		}
		case 100: {
			//purchase cancelled explicitly by user
			mBillingListener.onPurchaseCancelled();
			break;
		}
		case 9207: {
			//invalid product id used in the code
			mBillingListener.onInvalidInAppPurchaseId();
			break;
		}
		// Any code other than 0, 100 or 9207 becomes an error message built from the number. For
		// example, 1000 gives "Status Code: 1000".
		default:
			//everything else
			mBillingListener.onPurchaseError("Status Code: " + statusCode);
			break;
		}

	}

	/* (non-Javadoc)
	 * @see com.samsungapps.plasma.PlasmaListener#onPurchaseItemInitialized(int, int, com.samsungapps.plasma.PurchaseTicket)
	 */
	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purcahseId) {
		TwLog.d(getClass(), "DDEBUG onPurchaseItemInitialized: transactionId: " + transactionId + ", statusCode: " + statusCode);
		// The ticket is read only on status zero. Other codes are logged and otherwise ignored.
		if (statusCode == 0) {
			String ticketId = purcahseId.getPurchaseId();
			TwLog.d(getClass(), "DDEBUG purchaseId: "+ticketId);
		}
	}

	/* (non-Javadoc)
	 * @see com.samsungapps.plasma.PlasmaListener#onPurchasedItemInformationListReceived(int, int, java.util.ArrayList)
	 */
	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchaseItemList) {
		TwLog.d(getClass(), "DDEBUG onItemInformationListReceived: transactionId: " + transactionId + ", statusCode: " + statusCode);
		// As with item information, the purchased list is read and logged only when the status is
		// zero.
		if (statusCode == 0) {
			for (PurchasedItemInformation info : purchaseItemList) {
				String itemId = info.getItemId();
				TwLog.d(getClass(), "DDEBUG itemId: "+itemId);
			}
		}

	}
}
