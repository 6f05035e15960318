/*
 * API request for the session check that takes its method name from a string resource and pairs
 * itself with a CheckSessionResponse. It adds no parameters and does not override buildMethod.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class CheckSessionRequest extends APIRequest<CheckSessionResponse> {

	public CheckSessionRequest(Context context, Language language) {
		super(context, language);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_check_session;
	}

	@Override
	public CheckSessionResponse buildResponse(HttpResponse response, Exception exception) {
		return new CheckSessionResponse(this, response, exception);
	}
}
