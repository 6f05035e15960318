package com.garsavex.models;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Ids are what gets stored; domains are only used to recognise booking URLs.
 */
public enum AccommodationBookingProvider {
    NONE("", 0),
    BOOKING_COM("booking.com", 1),
    HOTELS_COMBINED("hotelscombined.com", 2),
    ARUBA("book.visitaruba.com", 3);

    private final String mDomain;

    private final Pattern mUrlPattern;

    private final int mId;

    AccommodationBookingProvider(String domain, int id) {
        mDomain = domain;
        // The domain is quoted so its dots match literally; "booking.com" would otherwise also
        // match "bookingxcom".
        mUrlPattern = Pattern.compile(Pattern.quote(domain));
        mId = id;
    }

    public String getDomain() {
        return mDomain;
    }

    /**
     * Given a URL tries to determine which booking provider it belongs to by looking for the
     * provider's domain in it.
     *
     * @param url the url to check.
     * @return the booking provider or {@link #NONE} if we can't identify it.
     */
    public static AccommodationBookingProvider fromUrl(final String url) {
        if (url == null || url.isEmpty()) {
            return NONE;
        }

        // Quick pattern matching on the URL
        for (final AccommodationBookingProvider provider : values()) {
            // NONE is skipped because its empty pattern would match every URL.
            if (provider == NONE) {
                continue;
            }

            // find() matches the domain anywhere in the lower-cased URL, including the path or
            // query; the first provider in declaration order wins.
            if (provider.mUrlPattern.matcher(url.toLowerCase(Locale.US)).find()) {
                return provider;
            }
        }

        // Everything else is banished to the NONE realm.
        return NONE;
    }

    /**
     * Unknown ids fall back to NONE rather than failing.
     */
    public static AccommodationBookingProvider fromId(final int id) {
        for (final AccommodationBookingProvider provider : values()) {
            if (provider.mId == id) {
                return provider;
            }
        }

        return NONE;
    }
}
