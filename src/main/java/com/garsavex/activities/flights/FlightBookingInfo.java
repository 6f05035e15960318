/*
 * Serializable value that holds one flight-booking offer: provider, route label, price, currency
 * and widget URL. The constructor also derives an HTTP form of the URL and keeps it alongside the
 * original. All fields are final.
 */
package com.garsavex.activities.flights;

import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class FlightBookingInfo implements Serializable {

    private final FlightBookingProvider mProvider;

    private final String mRouteLabel;

    private final double mPrice;

    private final String mCurrency;

    /**
     * Base widget URL as returned from server.
     */
    private final String mWidgetUrl;

    /**
     * Widget URL with &quot;http://&quot; protocol instead of &quot;https://&quot;.
     */
    private final String mHttpWidgetUrl;


    public FlightBookingInfo(FlightBookingProvider provider,
                             String routeLabel,
                             double price,
                             String currency,
                             String widgetUrl) {

        mProvider = provider;
        mRouteLabel = routeLabel;
        mPrice = price;
        mCurrency = currency;
        mWidgetUrl = widgetUrl;

        URL converted = null;

        if (mWidgetUrl != null && mWidgetUrl.startsWith("https://")) {
            // Switch to HTTP:
            try {
                URL secure = new URL(mWidgetUrl);
                converted = new URL("http", secure.getHost(), secure.getFile());
            }
            catch (MalformedURLException ex) {
                // A malformed URL is only logged, and converted stays null.
                TwLog.e(getClass(), "Invalid URL: " + mWidgetUrl);
            }
        }

        // If no conversion happened, the HTTP field equals the original URL, including null.
        mHttpWidgetUrl = (converted != null ? converted.toString() : mWidgetUrl);
    }

    public FlightBookingProvider getProvider() {

        return mProvider;
    }

    public String getRouteLabel() {

        return mRouteLabel;
    }

    public double getPrice() {

        return mPrice;
    }

    public String getCurrency() {

        return mCurrency;
    }

    public String getWidgetUrl() {

        return mWidgetUrl;
    }

    public String getHttpWidgetUrl() {

        return mHttpWidgetUrl;
    }
}
