/*
 * Asks for information about the image of one location, passed as location_id, with no language,
 * and hands the reply to GetImageInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

public class GetImageInfoRequest extends APIRequest<GetImageInfoResponse> {

    public GetImageInfoRequest(final int locationId, final Context context) {
        super(context);
        addQueryParams("location_id", locationId);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_image_info;
    }

    @Override
    public GetImageInfoResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new GetImageInfoResponse(this, httpResponse, exception);
    }
}
