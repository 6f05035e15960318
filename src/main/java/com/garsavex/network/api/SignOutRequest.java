/*
 * Sign-out request whose query carries the resource market id, the application id and the device's
 * ua_hash. All of these are fixed at construction, and the server reply is wrapped in a
 * SignOutResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;

import org.apache.http.HttpResponse;

/**
 * Provides the parameters used for sign out.
 */
public class SignOutRequest extends APIRequest<SignOutResponse> {

    public SignOutRequest(Context context) {
        super(context);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_out;
    }

    @Override
    public SignOutResponse buildResponse(HttpResponse response, Exception exception) {
        return new SignOutResponse(this, response, exception);
    }
}
