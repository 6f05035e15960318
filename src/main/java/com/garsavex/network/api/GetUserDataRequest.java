/*
 * Requests user data in a given language without adding query parameters of its own. The endpoint
 * name comes from a string resource, and GetUserDataResponse parses the HTTP reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetUserDataRequest extends APIRequest<GetUserDataResponse> {

	public GetUserDataRequest(Context context, Language language) {
		super(context, language);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_get_user_data;
	}

	@Override
	public GetUserDataResponse buildResponse(HttpResponse httpResponse,
			Exception e) {
		return new GetUserDataResponse(this, httpResponse, e);
	}
}
