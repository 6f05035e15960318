/*
 * Turns the response element of a flight-booking reply into a single FlightBookingInfo, built from
 * the provider, route, price, currency and widget URL attributes.
 */
package com.garsavex.network.api;

import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.flights.FlightBookingProvider;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetFlightBookingInfoResponse extends XMLResponse {
    /**
     * Stays null when no response element arrives or when its provider attribute is missing or
     * empty, so callers must handle null.
     */
    private FlightBookingInfo mFlightBookingInfo;

    protected GetFlightBookingInfoResponse(final GetFlightBookingInfoRequest request,
                                           final HttpResponse httpResponse, final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri, final String localName, final String qName,
                                          final Attributes atts) throws SAXException {
                if ("response".equals(localName)) {
                        final String providerName = atts.getValue("provider");
                        // Provider is the only attribute checked. Route, currency and widget URL
                        // go in as read, possibly null, and price uses 0.0 as its parse default.
                        if (providerName != null && !providerName.isEmpty()) {
                            mFlightBookingInfo = new FlightBookingInfo(FlightBookingProvider.get(providerName),
                                    atts.getValue("route"), parseDouble(atts.getValue("price"), 0.0),
                                    atts.getValue("currency_id"), atts.getValue("widget_url"));
                        }
                }
            }
        };
    }

    public FlightBookingInfo getFlightBookingInfo() {
        return mFlightBookingInfo;
    }
}
