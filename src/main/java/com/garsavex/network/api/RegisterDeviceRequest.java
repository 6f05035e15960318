/*
 * Builds the device registration API call. The constructor adds the notification platform id as a
 * query parameter and, when one is given, the push notification id; buildResponse wraps each
 * outcome in a RegisterDeviceResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Registers the device, with its push notification id when one is known.
 */
public class RegisterDeviceRequest extends AbstractDeviceInfoRequest<RegisterDeviceResponse> {

    private static final long serialVersionUID = -1452780326617932095L;

    public RegisterDeviceRequest(String pushNotificationId, Context context, Language language) {
        super(context, language, null);
        addQueryParams("mobile_notification_platform_id", Garsavex.MOBILE_NOTIFICATION_PLATFORM_ID);
        // A null, empty or whitespace-only id leaves the parameter out entirely, so the request is
        // sent without it rather than with a blank value.
        if (pushNotificationId != null && !pushNotificationId.trim().isEmpty()) {
            addQueryParams("mobile_notification_id", pushNotificationId);
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_register_device;
    }

    @Override
    public RegisterDeviceResponse buildResponse(HttpResponse response, Exception exception) {
        return new RegisterDeviceResponse(this, response, exception);
    }
}
