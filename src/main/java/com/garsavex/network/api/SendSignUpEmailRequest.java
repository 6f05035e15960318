/*
 * Requests a sign-up e-mail for the given address. App, device and market identifiers go out as
 * query parameters, with optional country and coordinates.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SendSignUpEmailRequest extends APIRequest<SendSignUpEmailResponse> {
	public SendSignUpEmailRequest(String email, Location location, String countryIso, Language language, Context context) {
		super(context, language);

		addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));

		addQueryParams("email", email);
		// Country and position are optional: a null countryIso or location leaves those parameters
		// out. Latitude and longitude are only ever sent together.
		if (countryIso != null) {
			addQueryParams("country_code", countryIso);
		}
		if (location != null) {
			addQueryParams("latitude", location.getLatitude());
			addQueryParams("longitude", location.getLongitude());
		}
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_send_signup_email;
	}

	@Override
	public SendSignUpEmailResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
		return new SendSignUpEmailResponse(this, httpResponse, exception);
	}
}
