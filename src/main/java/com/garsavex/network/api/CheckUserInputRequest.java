/*
 * Sends a user id, username and password as a form POST to the user input check method and passes
 * the reply to CheckUserInputResponse. Each of the three values is optional and is sent only when
 * present.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CheckUserInputRequest extends APIRequest<CheckUserInputResponse> {

	private long mUserId;
	private String mUsername;
	private String mPassword;

	public CheckUserInputRequest(long userId, String username, String password, Language language,
			Context context) {
		super(context, language);
		mUserId = userId;
		mUsername = username;
		mPassword = password;
	}

	/**
	 * Builds the form on the URL from build(). A zero or negative id and null strings are left
	 * out, so a call with userId 0, a username and a null password posts just the username field.
	 */
	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		HttpPostFormRequestBuilder httpRequestBuilder = new HttpPostFormRequestBuilder(build());

		if (mUserId > 0) {
			httpRequestBuilder.addParameter("user_id", mUserId);
		}

		if (mUsername != null) {
			httpRequestBuilder.addParameter("username", mUsername);
		}

		if (mPassword != null) {
			httpRequestBuilder.addParameter("password", mPassword);
		}

		return httpRequestBuilder.build();
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_check_user_input;
	}

	@Override
	public CheckUserInputResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new CheckUserInputResponse(this, httpResponse, exception);
	}

}
