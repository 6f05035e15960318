/*
 * Coupon API call sent with device info, whose URL suffix is chosen from a request type and an
 * optional location id. The full constructor adds the product id, the code and the market id from
 * resources as query parameters. The short constructor targets the notification call for location
 * 1 and adds no parameters. Location, product id and code are handed to CouponResponse so the
 * reply can be matched to its request.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class CouponRequest extends AbstractDeviceInfoRequest<CouponResponse> {

	private static final long serialVersionUID = 525227861383522901L;

	// URL API backend will be called with
	public enum CouponRequestType {
		HAS_VALID("has_valid"),
		REDEEM("redeem"),
		NOTIFICATION("notification"),
		FIRST_STARTUP_NOTIFICATION("first_startup_notification");

		private final String mValue;

		private CouponRequestType(String value) {
			mValue = value;
		}

		/**
		 * Calculates the URL suffix for the API call depending on location and discount type/call
		 * type
		 */
		private String getUrlSuffix(int locationId) {
			// The location is appended only when it is non-zero: REDEEM with 42 gives "redeem/42",
			// and with 0 gives just "redeem".
			return mValue + (locationId != 0 ? "/" + locationId : "");
		}
	}

	private int mLocationId;
	private String mProductId;
	private String mCode;
	private CouponRequestType mType;

	public CouponRequest(Context context, Language language, CouponRequestType type, int locationId, String productId, String code) {
		super(context, language, type.getUrlSuffix(locationId));
		mLocationId = locationId;
		mType = type;
		// A null product id or code is neither stored as a query parameter nor sent.
		if (productId != null) {
			mProductId = productId;
			addQueryParams("product_id", productId);
		}
		mCode = code;
		if (code != null) {
			addQueryParams("code", code);
		}

		// market_id is sent on every request built by this constructor.
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
	}

	public CouponRequest(Context context, Language language) {
		// mType, mLocationId, mProductId and mCode keep their defaults here, so getType returns
		// null and the response receives location 0.
		super(context, language, CouponRequestType.NOTIFICATION.getUrlSuffix(1));
	}

	@Override
	public CouponResponse buildResponse(HttpResponse response, Exception exception) {
		return new CouponResponse(mLocationId, mProductId, mCode, this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_coupon;
	}

	public CouponRequestType getType() {
		return mType;
	}

	public String getCode() {
		return mCode;
	}
}
