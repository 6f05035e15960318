/*
 * Builds a create coupon call whose query carries the device user agent hash, the current time,
 * the location id and the acquisition type. It also carries a digest that binds the location, time
 * and partner id to a shared secret. Everything is added in the constructor, so the timestamp is
 * the construction time, not the send time.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;

public class CreateCouponRequest extends APIRequest<CreateCouponResponse> {

	private static final long serialVersionUID = 3713646764664225010L;

	/**
	 * Each constant maps to the value sent as acquisition_type.
	 */
	public enum AcquisitionType {

		PURCHASE("purchase"),
		ENTERED_CODE("entered_code"),
		SERVER_COUPON("server_coupon");

		private String mValue;

		AcquisitionType(String value) {
			mValue = value;
		}

		private String getUrlParameter() {
			return mValue;
		}
	}

	private static final String CREATE_COUPON_SHARED_SECRET = "CREATE_COUPON_SHARED_SECRET_PLACEHOLDER";

	public CreateCouponRequest(Context context, Language language, int locationId, AcquisitionType acquisitionType) {
		super(context, language, null);

		String uaHash = DeviceInfo.getInstance().getUaHash();
		addQueryParams("ua_hash", uaHash);
		String timestampString = Long.toString(System.currentTimeMillis());
		addQueryParams("timestamp", timestampString);

		addQueryParams("location_id", locationId);
		addQueryParams("acquisition_type", acquisitionType.getUrlParameter());
		// signed digest of the request parameters and the shared secret
		String securityString = String.format("%d;%s;%s;%s", locationId,
				timestampString, ApiManager.getInstance().getApiPartnerId(), CREATE_COUPON_SHARED_SECRET);
		// The same timestamp string goes into both the query and the digest input, for example
		// "7;<timestamp>;<partner id>;" followed by the secret for location 7.
		try {
			String hmac = StringUtils.digest(securityString, "md5");
			addQueryParams("hmac", hmac);
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the stack trace is printed and the request goes out without
			// an hmac parameter.
			e.printStackTrace();
		}
	}

	@Override
	public CreateCouponResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new CreateCouponResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_create_coupon;
	}

}
