/*
 * Describes the API call that fetches the map blueprint for one destination. The API method name
 * comes from a string resource, and the base class receives the destination as its string
 * argument. buildResponse passes the HTTP response and the exception, either of which may describe
 * the outcome, to a SkobblerMapBlueprintResponse, which parses the result.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Fetches the map blueprint for one destination; the destination ID is passed to the base class as
 * a string argument.
 */
public class SkobblerMapBlueprintRequest extends APIRequest<SkobblerMapBlueprintResponse> {
    private static final long serialVersionUID = -6477912946501464668L;

    /**
     * The int ID is converted with String.valueOf, so 42 becomes "42".
     */
    public SkobblerMapBlueprintRequest(final Context context, final Language language, final int destinationId) {
        super(context, language, String.valueOf(destinationId));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_guide_map;
    }

    @Override
    public SkobblerMapBlueprintResponse buildResponse(final HttpResponse httpResponse, final Exception cachedException) {
        return new SkobblerMapBlueprintResponse(this, httpResponse, cachedException);
    }
}
