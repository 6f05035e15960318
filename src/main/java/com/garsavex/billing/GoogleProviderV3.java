/*
 * Implements billing on top of an IabHelper. At init it rebuilds the public key from a compressed
 * resource, and it starts helper setup lazily on the first purchase, query or consume. Inventory
 * queries run one at a time: mInAppInfoRequestInProgress marks the active query, later requests
 * wait in mPendingIapInfoRequests, and each completion or 3000 ms timeout starts the next waiting
 * request. Query results become InAppPurchaseInformation objects for the listener. A purchase is
 * reported as successful only after its developer payload and order id pass verification.
 */
package com.garsavex.billing;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.billing.googleplayv3.IabException;
import com.garsavex.billing.googleplayv3.IabHelper;
import com.garsavex.billing.googleplayv3.IabResult;
import com.garsavex.billing.googleplayv3.Inventory;
import com.garsavex.billing.googleplayv3.Purchase;
import com.garsavex.billing.googleplayv3.SkuDetails;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

public class GoogleProviderV3 extends BillingProvider {

	/**
	 * Time in milliseconds before a pending inventory query is given up and the listener receives
	 * an empty result.
	 */
	private static final int IN_APP_INFO_REQUEST_TIMEOUT = 3000;

	private IabHelper mHelper;

	/**
	 * Holds the payload of the most recently launched purchase; a new launch overwrites it before
	 * verifyDeveloperPayload reads it.
	 */
	private String mPendingDeveloperPayload;

	/**
	 * Holds SKU lists that wait while setup or another query runs; a null entry means all owned
	 * items. Copy-on-write lets callbacks and the timeout add and remove entries without external
	 * locking.
	 */
	private List<List<String>> mPendingIapInfoRequests;

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the provider must
	 * be created on a thread that has a looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set to true when a query starts and back to false on completion or timeout.
	 * doInAppInfoRequest queues new requests while it is true.
	 */
	private volatile boolean mInAppInfoRequestInProgress;

	private Runnable mInAppInfoRequestTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// The runnable acts only if a query is still flagged. flagEndAsync releases the
			// helper's async state so that a later query can start.
			if (mInAppInfoRequestInProgress && mHelper != null) {
				mHelper.flagEndAsync();

				if (mBillingListener != null) { // call listener with empty list otherwise the loading spinner never vanishes
					mBillingListener.onInAppInformationRetrieved(Collections.<InAppPurchaseInformation> emptyList());
				}

				setInAppInfoRequestInProgress(false);

				if (!mPendingIapInfoRequests.isEmpty()) { // redo other requests if any
					retrieveInAppPurchaseDetails(mPendingIapInfoRequests.remove(0));
				}
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			TwLog.d(getClass(), "Purchase finished: " + result + ", purchase: " + purchase + " response: " + result.getResponse());

			if (result.isFailure()) {
				// Response 7 maps to onItemAlreadyPurchased; every other failure becomes the
				// generic onPurchaseError.
				if (result.getResponse() == 7) { // item already owned
					mBillingListener.onItemAlreadyPurchased();
				} else {
					mBillingListener.onPurchaseError();
				}
				return;
			}
			
			TwLog.d(getClass(), "Purchase successful.");

			// Success requires both checks to pass. SKU, order id and token are then passed on;
			// otherwise the purchase is reported as an error.
			if (verifyDeveloperPayload(purchase) && verifyOrderId(purchase)) {
				mBillingListener.onSuccessfulPurchase(purchase.getSku(), purchase.getOrderId(), purchase.getToken());
			} else {
				mBillingListener.onPurchaseError();
			}
		}
	};

	IabHelper.OnIabSetupFinishedListener mBillingHelperSetupDoneListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			// destroy may have cleared the helper before this asynchronous setup callback runs.
			if (mHelper == null) {
				TwLog.e(getClass(), "IAB Helper is null, aborting now!");
				return;
			}
			
			mHelper.flagEndAsync();
			
			if (result.isFailure()) {
				TwLog.v(getClass(), "Error setting up in-app billing helper");
				if (mBillingListener != null) {
					mBillingListener.onBillingNotSupported();
				}
			} else if (!mPendingIapInfoRequests.isEmpty()) {
				List<String> skuList = mPendingIapInfoRequests.remove(0);
				setInAppInfoRequestInProgress(true);
				mHelper.queryInventoryAsync(true, skuList, new GotInventoryListener(skuList));
				mHandler.postDelayed(mInAppInfoRequestTimeoutRunnable, IN_APP_INFO_REQUEST_TIMEOUT);
			}
		}
	};
	
	@Override
	public void doInit() {
		// The queue is created before key decoding, so it exists even when decoding fails and the
		// helper stays null.
		if (mHelper == null) {
			mPendingIapInfoRequests = new CopyOnWriteArrayList<List<String>>();
			// compute your public key and store it in key string
			String key = "";
			
			try {
				final Resources resource = mActivity.getApplicationContext().getResources();

				// The key resource holds Base64 of raw deflate data. Inflater(true) reads it
				// without a zlib header into a buffer sized by the decompressed-size resource.
				final byte[] compressed = Base64.decode(resource.getString(R.string.google_play_license_key_compressed));
				final int decompressedSize = resource.getInteger(R.integer.google_play_license_key_decompressed_size);
				final Inflater decompresser = new Inflater(true);

				decompresser.setInput(compressed, 0, compressed.length);
				byte[] result = new byte[decompressedSize];

				// Any byte count other than the expected size is rejected. The catch then returns
				// with no helper, and later calls take their null-helper branches.
				if (decompresser.inflate(result) != decompressedSize) {
					throw new IllegalStateException("Invalid licence key!");
				}
				decompresser.end();
				// Re-encodes the inflated bytes to Base64, which is the form passed to the
				// IabHelper constructor.
				key = Base64.encode(result);
			} catch (Exception e) {
				TwLog.e(getClass(), "uncompressing failed", e);
				e.printStackTrace();
				// can't initialize the helper without the key...
				return;
			}
			
			if (mActivity == null) {
				TwLog.e(getClass(), "Activity is null, cannot initialize IABHelper!");
			} else {
				mHelper = new IabHelper(mActivity.getApplicationContext(), key);
				mHelper.enableDebugLogging(false);
			}
		}
	}
	
	@Override
	public void startBilling(final PurchasableItem item) {
		// The helper must exist here, so doInit has to have succeeded. Before setup is done, setup
		// runs first and the launch follows only if setup succeeds.
		if (mHelper.isSetupDone()) {
			launchPurchaseFlow(item);
		} else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						TwLog.e(getClass(), "Problem setting up In-app Billing: " + result);
						mBillingListener.onBillingNotSupported();
						return;
					}

					TwLog.d(getClass(), "DDEBUG iab is set up!");
					launchPurchaseFlow(item);
				}
			});
		}
	}
	
	private void launchPurchaseFlow(final PurchasableItem item) {
		// The payload is stored before launching so the finish listener can compare it with what
		// Play returns.
		mPendingDeveloperPayload = item.getPayload();

		String inAppProductId = item.getInAppProductId();
		if (mHelper != null) {
			mHelper.flagEndAsync();
			// flagEndAsync clears any unfinished async state that would block the launch. The
			// result comes back through the activity's onActivityResult, which must forward to
			// handleOnActivityResult.
			mHelper.launchPurchaseFlow(mActivity, inAppProductId, 12343, mPurchaseFinishedListener, mPendingDeveloperPayload);
		}
	}
	
	@Override
	public void checkBillingSupported() {
	}

	@Override
	public void destroy() {
		TwLog.d(getClass(), "DDEBUG disposing of mHelper");
		// Dispose is called only after setup. Nulling the helper makes later calls take their
		// null-helper branches.
		if (mHelper != null && mHelper.isSetupDone()) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		
		/*
		 * Verify that the payload is the same that was sent in creating
		 * the purchase request. 
		 */
		if (payload.equals(mPendingDeveloperPayload)) {
			TwLog.v(getClass(), "Verification of developer payload OK");
			return true; // true if payload is as previously sent
		}
		TwLog.e(getClass(), "Verification of developer payload failed!");
		return false;
	}
	
	/**
	 * Verifies that the purchase has an order id; a missing order id is accepted while developer options are enabled.
	 *
	 * @param pPurchase	the purchase to verify
	 * @return true if an order id is present or developer options are enabled, otherwise false
	 */
	private boolean verifyOrderId(Purchase pPurchase) {
		return !TextUtils.isEmpty(pPurchase.getOrderId()) || DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled();
	}

	/**
	 * Must be re-called on each individual's android activity's on activity result!
	 */
	@Override
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {		
		// Returns false when there is no helper, so the caller handles the result itself.
		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void retrieveInAppPurchaseDetails(List<String> skuList) {
		// Null or empty lists are dropped; owned-item queries go through retrievePurchasedItems,
		// which passes null instead.
		if (skuList == null || skuList.isEmpty()) {
			TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
			return;
		}

		doInAppInfoRequest(skuList);
	}
	
	@Override
	public void retrievePurchasedItems() {
		// Null tells GotInventoryListener to report every owned SKU instead of a fixed list.
		doInAppInfoRequest(null);
	}
	
	@Override
	public void consumePurchases(final List<String> skus) {
		// The failure is reported only when a listener exists.
		if (mHelper == null) {
			if (mBillingListener != null) {
				TwLog.e(getClass(), "IABHelper is null when attempting to consume purchases!");
				mBillingListener.onPurchasesConsumeResult(skus, false);
			}
		} else if (mHelper.isSetupDone()) {
			doConsumePurchases(skus);
		} else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						doConsumePurchases(skus);
					} else if (mBillingListener != null) {
						TwLog.e(getClass(), "Failed to set up billing when attempting to consume purchases!");
						mBillingListener.onPurchasesConsumeResult(skus, false);
					}
				}
			});
		}
	}
	
	private void doConsumePurchases(final List<String> skus) {
		Inventory inv;
		try {
			// Runs a synchronous query without SKU details on the calling thread. A failure
			// reports an empty list with false.
			inv = mHelper.queryInventory(false, null, null);
		} catch (IabException e) {
			TwLog.e(getClass(), "Failed querying inventory when attempting to consume purchases!", e);
			mBillingListener.onPurchasesConsumeResult(Collections.<String>emptyList(), false);
			return;
		}
		
		List<String> ownedSkus = inv.getAllOwnedSkus();
		List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
		// Null skus consumes every owned item. Requested SKUs that are not owned are skipped:
		// owned a and b with skus b and c consumes only b.
		for (String sku : ownedSkus) {
			if (skus == null || skus.contains(sku)) {
				purchasesToConsume.add(inv.getPurchase(sku));
			}
		}
		
		mHelper.consumeAsync(purchasesToConsume, new IabHelper.OnConsumeMultiFinishedListener() {
			
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases,
					List<IabResult> results) {
				List<String> successfullyConsumedSkus = new ArrayList<String>();
				// purchases and results are parallel lists matched by index. The callback always
				// reports true and lists only the SKUs that succeeded; if a and b were consumed
				// and only b succeeded, it reports [b] with true.
				for (int i = 0; i < purchases.size(); i++) {
					Purchase purchase = purchases.get(i);
					IabResult result = results.get(i);
					if (result.isSuccess()) {
						successfullyConsumedSkus.add(purchase.getSku());
					}
				}
				TwLog.i(getClass(), "Successfully consumed these purchases:\n" + StringUtils.join(successfullyConsumedSkus, '\n'));
				if (mBillingListener != null) {
					mBillingListener.onPurchasesConsumeResult(successfullyConsumedSkus, true);
				}
			}
		});
	}
	
	private void doInAppInfoRequest(List<String> skuList) {
		// Four cases: no helper aborts with a log, no setup queues the request and starts setup,
		// an idle helper queries now, and a busy helper queues the request.
		if (mHelper == null) {
			TwLog.v(getClass(), "IABHelper is not set up, aborting!");
		} else if (!mHelper.isSetupDone()) {
			mPendingIapInfoRequests.add(skuList);
			mHelper.startSetup(mBillingHelperSetupDoneListener);
		} else if (!mInAppInfoRequestInProgress) {
			mHelper.flagEndAsync();

			setInAppInfoRequestInProgress(true);

			// The true flag asks for SKU details, which GotInventoryListener needs for title,
			// price and currency.
			mHelper.queryInventoryAsync(true, skuList, new GotInventoryListener(skuList));

			mHandler.postDelayed(mInAppInfoRequestTimeoutRunnable, IN_APP_INFO_REQUEST_TIMEOUT);
		} else {
			mPendingIapInfoRequests.add(skuList);
		}
	}

	/**
	 * Remembers the requested SKU list so a null request can be resolved to the owned SKUs once
	 * the inventory arrives.
	 */
	private class GotInventoryListener implements IabHelper.QueryInventoryFinishedListener {
		private List<String> skuList;

		public GotInventoryListener(List<String> skuList) {
			this.skuList = skuList;
		}

		public void onQueryInventoryFinished(IabResult result, Inventory inv) {

			if (result.isSuccess()) {
				List<String> skus = skuList == null ? inv.getAllOwnedSkus() : skuList;
				List<InAppPurchaseInformation> inAppPurchaseInformation = new ArrayList<InAppPurchaseInformation>();
				for (String inAppId : skus) {
					SkuDetails inAppPurchaseDetails = inv.getSkuDetails(inAppId);
					
					// SKUs without details are left out. Purchase date and order id are filled in
					// only for items the inventory shows as owned.
					if (inAppPurchaseDetails != null) {
						
						InAppPurchaseInformation info = new InAppPurchaseInformation(inAppId, inAppPurchaseDetails.getTitle(), inAppPurchaseDetails.getDescription(), inAppPurchaseDetails.getPrice());
						
						Purchase purchase = inv.getPurchase(inAppId);
						if (purchase != null) {
							info.setPurchaseDate(new Date(purchase.getPurchaseTime()));
							info.setOrderId(purchase.getOrderId());
						}
						
						info.setCurrencyCode(inAppPurchaseDetails.getCurrencyCode());
						info.setUnformattedprice(inAppPurchaseDetails.getUnformattedPrice());
						inAppPurchaseInformation.add(info);			
					}
				}

				if (mBillingListener != null) {
					mBillingListener.onInAppInformationRetrieved(inAppPurchaseInformation);
				}
			} else {
				// On failure the result is only logged and the listener is not called.
				TwLog.e(getClass(), "Error retrieving inventory from playstore: " + result.getMessage());
			}
			// Clears the flag before dequeuing so that retrieveInAppPurchaseDetails starts the
			// next query at once instead of queuing it again.
			setInAppInfoRequestInProgress(false);
			if (!mPendingIapInfoRequests.isEmpty()) {
				retrieveInAppPurchaseDetails(mPendingIapInfoRequests.remove(0));
			}
		}
	}

	/**
	 * Synchronized so that writes from callbacks and the timeout runnable happen one at a time.
	 */
	private synchronized void setInAppInfoRequestInProgress(boolean inAppInfoRequestInProgress) {
		mInAppInfoRequestInProgress = inAppInfoRequestInProgress;
	}

}
