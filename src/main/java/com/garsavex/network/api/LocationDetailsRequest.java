package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Fetches the server-side details of a location: tours, a Yelp rating and accommodation booking
 * data.
 */
public class LocationDetailsRequest extends APIRequest<LocationDetailsResponse> {

    private static final long serialVersionUID = -7715060246153905122L;

    /**
     * Each flag is sent as a query parameter of its lower-case name with the value 1.
     */
    public enum Flag {
        FORCE_HOTELS
    }

    private final int mLocationId;

    public LocationDetailsRequest(Context context, Language language, int locationId, String tag, Set<Flag> flags) {
        super(context, language, String.valueOf(locationId));
        // Kept so the response can stamp each tour and the rating with this id.
        mLocationId = locationId;
        // A null tag adds no tag parameter, and a null flag set adds no flags.
        if (tag != null) {
            addQueryParams("tag", tag);
        }
        if (flags != null) {
            for (Flag flag : flags) {
                // For example, FORCE_HOTELS adds force_hotels=1. Locale.US keeps the lower-casing
                // the same whatever the device locale.
                addQueryParams(flag.name().toLowerCase(Locale.US), 1);
            }
        }
    }

    public int getLocationId() {
        return mLocationId;
    }

    @Override
    public LocationDetailsResponse buildResponse(HttpResponse response, Exception exception) {
        return new LocationDetailsResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_location_details;
    }
}
