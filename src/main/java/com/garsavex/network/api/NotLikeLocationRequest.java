/*
 * Builds the API call that withdraws a like from one location. buildResponse pairs it with a
 * NotLikeLocationResponse, and the method name comes from a string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Withdraws the like of a location; the location id becomes the object id.
 */
public class NotLikeLocationRequest extends APIRequest<NotLikeLocationResponse> {

    private static final long serialVersionUID = -2384771650923104471L;

    public NotLikeLocationRequest(Context context, Language language, int locationId) {
        // Integer.toString gives the decimal text, so location 42 is sent as "42".
        super(context, language, Integer.toString(locationId));
    }

    @Override
    public NotLikeLocationResponse buildResponse(HttpResponse response, Exception exception) {
        return new NotLikeLocationResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_not_like_location;
    }
}
