/*
 * Posts an e-mail address as the form field from_email to the send-voucher API method. The result
 * is wrapped in SendVoucherResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class SendVoucherRequest extends APIRequest<SendVoucherResponse> {
	public SendVoucherRequest(final Context context,final Language language, final String email) {
		super(context,language);

		mEmail = email;
	}

	private final String					mEmail;

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_send_voucher;
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		final HttpPostFormRequestBuilder methodBuilder = new HttpPostFormRequestBuilder(build());

		// The address is checked only here, when the request is built, not in the constructor. A
		// null or empty address fails with IllegalStateException before any POST is made.
		if (mEmail == null || mEmail.isEmpty()) {
			throw new IllegalStateException("The e-mail must not be null or empty!");
		}

		methodBuilder.addParameter("from_email",mEmail);

		return methodBuilder.build();
	}

	@Override
	public SendVoucherResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
		return new SendVoucherResponse(this, httpResponse, exception);
	}
}
