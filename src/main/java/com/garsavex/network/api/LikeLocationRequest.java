/*
 * Builds the API call that likes one location. buildResponse pairs it with a LikeLocationResponse,
 * and the API method name comes from a string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Likes a location; the location id becomes the object id.
 */
public class LikeLocationRequest extends APIRequest<LikeLocationResponse> {

    private static final long serialVersionUID = 4410215736925309873L;

    public LikeLocationRequest(Context context, Language language, int locationId) {
        // Integer.toString gives the decimal text, so location 42 is sent as "42".
        super(context, language, Integer.toString(locationId));
    }

    @Override
    public LikeLocationResponse buildResponse(HttpResponse response, Exception exception) {
        return new LikeLocationResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_like_location;
    }
}
