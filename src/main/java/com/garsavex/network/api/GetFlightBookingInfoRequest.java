/*
 * Requests flight booking details for one location, optionally near the user's position and in a
 * given currency, and parses the reply into a GetFlightBookingInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetFlightBookingInfoRequest extends APIRequest<GetFlightBookingInfoResponse> {

    public GetFlightBookingInfoRequest(final int locationId,
                                       final Location userLocation,
                                       final String currencyId,
                                       final Context context,
                                       final Language language) {
        super(context, language);
        addQueryParams("location_id", locationId);
        // Latitude and longitude are added together or not at all; without a location neither one
        // is sent.
        if (userLocation != null) {
            addQueryParams("latitude", userLocation.getLatitude());
            addQueryParams("longitude", userLocation.getLongitude());
        }
        // The currency parameter is left out only when currencyId is null; an empty string is
        // still sent.
        if (currencyId != null) {
            addQueryParams("currency_id", currencyId);
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_flight_booking_info;
    }

    @Override
    public GetFlightBookingInfoResponse buildResponse(final HttpResponse httpResponse, final Exception exception) {
        return new GetFlightBookingInfoResponse(this, httpResponse, exception);
    }
}
