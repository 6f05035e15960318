/*
 * Sends a form POST that deactivates one of a user's devices, identified by a user id, an optional
 * code and the device's id. All three values are fixed in the constructor and become form
 * parameters when buildMethod runs.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.UserDevice;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class DeactivateDeviceRequest extends APIRequest<DeactivateDeviceResponse> {
    private final long mUserId;

    private final String mCode;

    /**
     * Must be non-null by the time buildMethod runs, because its id is read there.
     */
    private final UserDevice mDevice;

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_deactivate_device;
    }

    public DeactivateDeviceRequest(final long userId, final String code, final UserDevice device,
                                   final Context context, final Language language) {
        super(context, language);
        mUserId = userId;
        mCode = code;
        mDevice = device;
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        final HttpPostFormRequestBuilder requestBuilder = new HttpPostFormRequestBuilder(build());
        requestBuilder.addParameter("user_id", mUserId);
        // The code parameter is left out entirely when it is null or blank; for example " " trims
        // to empty. A non-blank code is sent as given, without trimming.
        if (mCode != null && !mCode.trim().isEmpty()) {
            requestBuilder.addParameter("code", mCode);
        }
        requestBuilder.addParameter("mobile_device_id", mDevice.getId());
        return requestBuilder.build();
    }

    @Override
    public DeactivateDeviceResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new DeactivateDeviceResponse(this, httpResponse, exception);
    }
}
