/*
 * Builds the call that fetches the details of one push notification. The notification is
 * identified by its id, the market id from resources and the app's package identifier from
 * BuildConfig. buildResponse wraps the reply in a GetPushNotificationDetailsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetPushNotificationDetailsRequest extends AbstractDeviceInfoRequest<GetPushNotificationDetailsResponse> {

    private static final long serialVersionUID = -9027293533589259656L;

    public GetPushNotificationDetailsRequest(Context context, Language language, int pushNotificationId) {
        // Unlike the guide-based requests, this one passes null as the third base-constructor
        // argument.
        super(context, language, null);
        addQueryParams("push_notification_id", pushNotificationId);
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
    }

    @Override
    public GetPushNotificationDetailsResponse buildResponse(HttpResponse response, Exception requestError) {
        return new GetPushNotificationDetailsResponse(this, response, requestError);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_push_notification_details;
    }

}
