/*
 * Sends a code for verification to the user-management endpoint, adding the country ISO code only
 * when one is given; the reply is read by VerifyCodeResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class VerifyCodeRequest extends APIRequest<VerifyCodeResponse> {
	public VerifyCodeRequest(String code, String countryIso, Language language, Context context) {
		super(context, language);
		// Unlike the country, the code is added without a null check.
		addQueryParams("code", code);
		if (countryIso != null) {
			addQueryParams("country_iso", countryIso);
		}
	}
	
	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_verify_code;
	}

	@Override
	public VerifyCodeResponse buildResponse(HttpResponse response,
			Exception exception) {
		return new VerifyCodeResponse(this, response, exception);
	}
}
