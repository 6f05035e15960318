/*
 * Holds one store product's details (ids, title, description, formatted and numeric price,
 * currency) and purchase data (date, order id, token, newly-purchased flag). Providers fill it and
 * pass it to the billing listener. It also offers an ascending purchase-date comparator and
 * resolves the active store through BillingFactory.
 */
package com.garsavex.billing;

import com.garsavex.AppState;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Additional information about an in-app-purchase embedded in the android version's inner workings. 
 */
public class InAppPurchaseInformation {
	
	private static final String TO_STRING_FORMAT = "%s:%s";
	
	/**
	 * Ascending sort order.
	 */
	public static final Comparator<InAppPurchaseInformation> IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING = new Comparator<InAppPurchaseInformation>() {

		@Override
		public int compare(InAppPurchaseInformation lhs, InAppPurchaseInformation rhs) {
			// Both entries need a purchase date; the date stays null unless setPurchaseDate was
			// called, as it is only for owned items.
			return lhs.getPurchaseDate().compareTo(rhs.getPurchaseDate());
		}
	};

	public static InAppPurchaseInformation getNoPurchaseInstance() {
		// All strings are null, the numeric price is 0.0 and the date is null, so the result
		// represents no purchase.
		return new InAppPurchaseInformation(null, null, null, null);
	}

	private String mTitle;
	private String mInAppProductId;
	private String mDescription;
	private String mPrice;
	private String mCurrencyCode;
	/**
	 * Numeric price set apart from the display string, which keeps any currency formatting.
	 */
	private double mUnformattedPrice;
	private Date mPurchaseDate;
	private boolean mIsNewlyPurchased;
	private String mOrderId;
	private String mPurchaseToken;

	public InAppPurchaseInformation(String inAppId, String title, String description, String price) {
		mInAppProductId = inAppId;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	/**
	 * @return the in-app's android id (prefixed version).
	 */
	public String getInAppProductId() {
		return mInAppProductId;
	}

	/**
	 * @param inAppId the in-app id to set
	 */
	public void setInAppProductId(String inAppId) {
		this.mInAppProductId = inAppId;
	}

	public double getUnformattedPrice() {
		return mUnformattedPrice;
	}

	public void setUnformattedprice(double unformattedprice) {
		this.mUnformattedPrice = unformattedprice;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public void setCurrencyCode(String mCurrencyCode) {
		this.mCurrencyCode = mCurrencyCode;
	}
	
	public boolean isNewlyPurchased() {
		return mIsNewlyPurchased;
	}
	
	public void setIsNewlyPurchased(boolean mPurchaseSuccess) {
		this.mIsNewlyPurchased = mPurchaseSuccess;
	}
	
	public String getOrderId() {
		return mOrderId;
	}
	
	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.mPurchaseToken = purchaseToken;
	}

	public void setPurchaseDate(Date date) {
		mPurchaseDate = date;
	}
	
	/**
	 * Gets the timestamp of this event if applicable.
	 * @return timestamp or null
	 */
	public Date getPurchaseDate() {
		return mPurchaseDate;
	}
	
	@Override
	public String toString() {
		// Gives title and product id joined by a colon, for example Gold:gold_pack.
		return String.format(Locale.US, TO_STRING_FORMAT,
				mTitle, mInAppProductId);
	}


	public BillingFactory.BillingMethod getBillingMethod() {
		// Delegates to the factory with the application context; once resolved, the cached method
		// is returned.
		return BillingFactory.getBillingMethod(AppState.getInstance().getApplicationContext());
	}
}
