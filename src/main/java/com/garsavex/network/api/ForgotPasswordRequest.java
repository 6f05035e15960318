/*
 * Asks the server to start password recovery for one e-mail address, sent as the email query
 * parameter, and has the reply parsed by ForgotPasswordResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class ForgotPasswordRequest extends APIRequest<ForgotPasswordResponse> {
    private static final long serialVersionUID = 8339224299272318645L;

    public ForgotPasswordRequest(final Context context, final Language language, final String email) {
        super(context, language);
        // The address is passed on as given, with no null or format check.
        addQueryParams("email", email);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_forgot_password;
    }

    @Override
    public ForgotPasswordResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new ForgotPasswordResponse(this, httpResponse, exception);
    }

}
