package com.garsavex.billing;

import java.util.List;

/**
 * Provides callbacks for billing events.
 */
public interface BillingListener {
	
	/**
	 * A purchase was done and is ready for use.
	 */
	void onSuccessfulPurchase(String in_app_id);
	
	/**
	 * Purchase completed, with store order id and token; GoogleProviderV3 calls this only once the
	 * developer payload matches and an order id is present or developer options are enabled, in
	 * which case orderId may be empty.
	 */
	void onSuccessfulPurchase(String in_app_id, String orderId, String purchaseToken);

	/**
	 * A new purchase was initiated but was canceled by the user themselves.
	 */
	void onPurchaseCancelled();

	/**
	 * An error happened during a purchase initiation.
	 */
	void onPurchaseError();

	/**
	 * A purchase was already done previously (owned) and thus cannot be done again.
	 */
	void onItemAlreadyPurchased();

	/**
	 * A purchase failed for a specific reason other than the ones already covered by other methods on this listener.
	 * 
	 * @param reason the specific error reason
	 */
	void onPurchaseError(String reason);

	/**
	 * Information (prices, status) of some in-app's is available.
	 * 
	 * @param inAppInfo the detailed info of the retrieved in-app(s)
	 */
	void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfo);

	/**
	 * Indicates that in-app purchases are disabled.
	 */
	void onBillingNotSupported();

	/**
	 * Indicates that an in-app purchase id is invalid.
	 */
	void onInvalidInAppPurchaseId();
	
	/**
	 * The specified purchases were consumed.
	 * 
	 * @param purchases the SKUs of the consumed purchases 
	 * @param success true if the purchases were successfully consumed 
	 */
	void onPurchasesConsumeResult(List<String> purchases, boolean success); 
}
