/*
 * A plain serializable holder for a location's accommodation booking offer, tours, rating and
 * display settings. Nothing here is mapped to a database table, so callers fill it through the
 * setters.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationDetails implements Serializable {
    /**
     * Starts as NONE rather than null, so callers can read the provider without a null check.
     */
    private AccommodationBookingProvider mAccommodationBookingProvider = AccommodationBookingProvider.NONE;
    private String mAccommodationBookingUrl;
    private double mAccommodationBookingFromPrice;
    private String mAccommodationBookingCurrencyCode;
    /**
     * There is no setter, so callers add tours to the returned list, which is this object's own
     * list.
     */
    private List<Tour> mTours = new ArrayList<>();
    private YelpRating mYelpRating;
    /**
     * Integer rather than int, so null marks a value that was never set. The booking price, by
     * contrast, defaults to 0.0.
     */
    private Integer mDisplayOffset;
    private Integer mDisplayRepeatRate;

    public List<Tour> getTours() {
        return mTours;
    }

    public YelpRating getYelpRating() {
        return mYelpRating;
    }

    public void setYelpRating(final YelpRating yelpRating) {
        mYelpRating = yelpRating;
    }

    public Integer getDisplayOffset() {
        return mDisplayOffset;
    }

    public Integer getDisplayRepeatRate() {
        return mDisplayRepeatRate;
    }

    public void setDisplayOffset(final Integer displayOffset) {
        mDisplayOffset = displayOffset;
    }

    public void setDisplayRepeatRate(final Integer displayRepeatRate) {
        mDisplayRepeatRate = displayRepeatRate;
    }

    public void setAccommodationBookingProvider(final AccommodationBookingProvider accommodationBookingProvider) {
        mAccommodationBookingProvider = accommodationBookingProvider;
    }

    public void setAccommodationBookingUrl(final String accommodationBookingUrl) {
        mAccommodationBookingUrl = accommodationBookingUrl;
    }

    public void setAccommodationBookingFromPrice(final double accommodationBookingFromPrice) {
        mAccommodationBookingFromPrice = accommodationBookingFromPrice;
    }

    public void setAccommodationBookingCurrencyCode(final String accommodationBookingCurrencyCode) {
        mAccommodationBookingCurrencyCode = accommodationBookingCurrencyCode;
    }

    public AccommodationBookingProvider getAccommodationBookingProvider() {
        return mAccommodationBookingProvider;
    }

    public String getAccommodationBookingUrl() {
        return mAccommodationBookingUrl;
    }

    public double getAccommodationBookingFromPrice() {
        return mAccommodationBookingFromPrice;
    }

    public String getAccommodationBookingCurrencyCode() {
        return mAccommodationBookingCurrencyCode;
    }
}
