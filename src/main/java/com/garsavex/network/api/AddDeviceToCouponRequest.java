/*
 * Request that links this device to a coupon for an in-app product. The product id is always sent,
 * and the coupon code is sent only when it is non-empty.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class AddDeviceToCouponRequest extends APIRequest<AddDeviceToCouponResponse> {
	private static final long serialVersionUID = 1325294894734451408L;

	/**
	 * Create the request
	 * 
	 * @param context
	 * @param language
	 * @param couponCode
	 * @param inAppId
	 */
	public AddDeviceToCouponRequest(Context context, Language language, String couponCode, String inAppId) {
		// With no object id, the URL is host/{lang}/{methodName}.
		super(context, language);

		// Add ua hash
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());

        /*
		 * Add product id
		 */
        addQueryParams("product_id", inAppId);

        /*
		 * Add couponCode only if set
		 */
		if (couponCode != null && couponCode.length() > 0) {
			addQueryParams("query", couponCode);
		}

    }

	@Override
	public AddDeviceToCouponResponse buildResponse(HttpResponse response, Exception exception) {
		return new AddDeviceToCouponResponse(this, response, exception);
	}

	/**
	 * The base constructor calls this before any subclass code has run.
	 */
	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_add_device_to_coupon;
	}
}
