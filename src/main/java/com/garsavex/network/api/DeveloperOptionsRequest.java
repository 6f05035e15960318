/*
 * Builds a developer-options call whose action is chosen by the Action enum and appended to the
 * request path. The constructor always adds the device's ua hash, the market id resource and the
 * application id as query parameters. Optional setters add further query parameters.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class DeveloperOptionsRequest extends APIRequest<DeveloperOptionsResponse> {
    /**
     * Each constant's string becomes a path suffix that ends in a slash; for example, RESET_DEVICE
     * gives "reset_device/".
     */
    public enum Action {
        SEND_PUSH_NOTIFICATION("send_push_notification"),
        RESET_DEVICE("reset_device"),
        SET_LAST_VISITED_SSC_ID("set_last_visited_ssc_id"),
        UNLINK_MOBILE_SALES("unlink_mobile_sales");

        private String mValue;

        Action(final String value) {
            mValue = value;
        }

        private String getUrlSuffix() {
            return mValue + "/";
        }
    }

    private static final long serialVersionUID = 525227861383522901L;

    public DeveloperOptionsRequest(final Context context, final Language language, final Action action) {
        // The suffix goes to the parent constructor in the place where other requests pass an
        // object id.
        super(context, language, action.getUrlSuffix());
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
    }

    /**
     * These setters only add parameters; none of them checks which action was chosen.
     */
    public void setPushNotificationTemplate(final String templateName) {
        addQueryParams("push_notification_template", templateName);
    }

    public void setSscId(final int sscId) {
        addQueryParams("ssc_id", sscId);
    }

    public void setUserId(final long userId) {
        addQueryParams("user_id", userId);
    }

    @Override
    public DeveloperOptionsResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new DeveloperOptionsResponse(this, httpResponse, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options;
    }
}
