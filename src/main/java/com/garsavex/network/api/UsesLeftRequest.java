/*
 * Builds the query for the remaining-uses endpoint. It always sends this device's ua_hash and adds
 * the search text only when that text is non-empty. Replies are parsed by UsesLeftResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class UsesLeftRequest extends APIRequest<UsesLeftResponse> {

    private static final long serialVersionUID = -1555039149210548288L;

    public UsesLeftRequest(Context context, Language language, String query) {
        super(context, language);
        addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
        // Null and empty queries are both left out, so the server gets no query parameter at all
        // rather than a blank one.
        if (query != null && query.length() > 0) {
            addQueryParams("query", query);
        }
    }

    @Override
    public UsesLeftResponse buildResponse(HttpResponse response, Exception exception) {
        return new UsesLeftResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_uses_left;
    }
}
