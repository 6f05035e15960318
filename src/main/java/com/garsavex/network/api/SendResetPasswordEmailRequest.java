/*
 * Asks the server to send a password-reset e-mail. All parameters are set in the constructor, and
 * the response adds no parsed data of its own.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SendResetPasswordEmailRequest extends APIRequest<SendResetPasswordEmailResponse> {
	public SendResetPasswordEmailRequest(final String email, final Language language, final Context context) {
		super(context, language);

		// All values go in the query string.
		addQueryParams("email",email);
		// Besides the e-mail, the package id, the device UA hash and the market_id integer
		// resource are always sent; market_id is read through getContext().
		addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_send_reset_password_email;
	}

	@Override
	public SendResetPasswordEmailResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
		return new SendResetPasswordEmailResponse(this, httpResponse, exception);
	}
}
