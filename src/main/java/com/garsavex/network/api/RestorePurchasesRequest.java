/*
 * Builds the form POST that asks the server to restore in-app purchases. The constructor stores a
 * copy of the purchase list and the store-only flag. buildMethod turns them into semicolon-joined
 * product, transaction and date parameters plus a digest sent as "hmac". buildResponse hands the
 * HTTP result to RestorePurchasesResponse. buildMethod sorts the list in place, so working on a
 * copy leaves the caller's list in its original order.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class RestorePurchasesRequest extends APIRequest<RestorePurchasesResponse> {

	// ----------------------------------------------------------------------------
	// CONSTANTS
	// ----------------------------------------------------------------------------

	private static final long	serialVersionUID	= -8574669518514456001L;

	// ----------------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------------

	/**
	 * Creates a new request.
	 */
	public RestorePurchasesRequest(List<InAppPurchaseInformation> purchaseInformationList, boolean storeOnly, Language language, Context context) {
		super(context, language, null);

		mPurchaseInformationList = new ArrayList<InAppPurchaseInformation>(purchaseInformationList);
		mStoreOnly = storeOnly;
	}

	// ----------------------------------------------------------------------------
	// INSTANCE FIELDS
	// ----------------------------------------------------------------------------

	private final List<InAppPurchaseInformation>	mPurchaseInformationList;
	private final boolean							mStoreOnly;

	// ----------------------------------------------------------------------------
	// INSTANCE METHODS
	// ----------------------------------------------------------------------------

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_tripcloud_restore_purchases;
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		final HttpPostFormRequestBuilder methodBuilder = new HttpPostFormRequestBuilder(build());

		final String uaHash = DeviceInfo.getInstance().getUaHash();
		String productIdParameter = null;
		if (mPurchaseInformationList != null && !mPurchaseInformationList.isEmpty()) {
			// Sorting first gives all three joined parameters the same entry order, so the n-th
			// product, transaction and date belong to one purchase.
			Collections.sort(mPurchaseInformationList, InAppPurchaseInformation.IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING);

			StringBuilder productIdBuilder = new StringBuilder();
			StringBuilder transactionIdBuilder = new StringBuilder();
			StringBuilder purchaseDateBuilder = new StringBuilder();

			// The first entry is appended without a separator and the loop puts ';' before each
			// later one. Two purchases give e.g. product_id "p1;p2", transaction_id "o1;o2" and
			// purchase_date "1400000000;1400000100", the millisecond times integer-divided by
			// 1000.
			InAppPurchaseInformation inAppPurchaseInfo = mPurchaseInformationList.get(0);
			productIdBuilder.append(inAppPurchaseInfo.getInAppProductId());
			transactionIdBuilder.append(inAppPurchaseInfo.getOrderId());
			purchaseDateBuilder.append(inAppPurchaseInfo.getPurchaseDate().getTime() / 1000);

			for (int i = 1, n = mPurchaseInformationList.size(); i < n; i++) {
				inAppPurchaseInfo = mPurchaseInformationList.get(i);

				productIdBuilder.append(';').append(inAppPurchaseInfo.getInAppProductId());
				transactionIdBuilder.append(';').append(inAppPurchaseInfo.getOrderId());
				purchaseDateBuilder.append(';').append(inAppPurchaseInfo.getPurchaseDate().getTime() / 1000);
			}
			// productIdParameter is kept for the digest below. With an empty list it stays null
			// and none of the three parameters are sent.
			productIdParameter = productIdBuilder.toString();
			methodBuilder.addParameter("product_id", productIdParameter);
			methodBuilder.addParameter("transaction_id", transactionIdBuilder.toString());
			methodBuilder.addParameter("purchase_date", purchaseDateBuilder.toString());
		}
		ApiManager apiManager = ApiManager.getInstance();
		try {
			// The digested text is getAss(), then the partner id, the device UA hash and the
			// joined product ids, or nothing when there are none. Changing any part or their order
			// changes the value sent as "hmac".
			String hmac = apiManager.getAss() + apiManager.getApiPartnerId() + uaHash + (productIdParameter == null ? "" : productIdParameter);
			String base64 = StringUtils.sha256_base64(hmac);
			methodBuilder.addParameter("hmac", base64);
		}
		catch (NoSuchAlgorithmException e) {
			// buildMethod may only throw MalformedURLException, so a missing SHA-256 algorithm is
			// rethrown unchecked and aborts building the request.
			throw new IllegalStateException("Could not generate hmac!", e);
		}

		// store_only is added with value 1 only when the flag is set; otherwise it is omitted, not
		// sent as 0.
		if (mStoreOnly) {
			methodBuilder.addParameter("store_only", 1);
		}

		return methodBuilder.build();
	}

	@Override
	public RestorePurchasesResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
		return new RestorePurchasesResponse(this, httpResponse, exception);
	}
}
