/*
 * Request for the server information shown in developer options. It adds no parameters and no
 * language, and it wraps whatever reply or exception arrives in a
 * DeveloperOptionsGetServerInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

public class DeveloperOptionsGetServerInfoRequest extends APIRequest<DeveloperOptionsGetServerInfoResponse> {
    public DeveloperOptionsGetServerInfoRequest(final Context context) {
        super(context);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options_get_server_info;
    }

    @Override
    public DeveloperOptionsGetServerInfoResponse buildResponse(HttpResponse httpResponse, Exception exception) {
        return new DeveloperOptionsGetServerInfoResponse(this, httpResponse, exception);
    }
}
