/*
 * Turns the XML reply for one location into a single LocationDetails that is filled in as start
 * tags arrive. The SAX handler reads accommodation_booking, tours, tour and yelp_rating elements.
 * newTour builds one Tour per tour element. The getters read back from that one shared
 * LocationDetails.
 */
package com.garsavex.network.api;

import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.Tour;
import com.garsavex.models.YelpRating;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the details of one location. Tours and the Yelp rating get the request's location id
 * and language.
 */
public class LocationDetailsResponse extends XMLResponse {

    private final int mLocationId;
    /**
     * Created at construction and filled in place by the SAX callbacks below.
     */
    private final LocationDetails mLocationDetails = new LocationDetails();

    protected LocationDetailsResponse(LocationDetailsRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
        // Read from the request; newTour and the yelp_rating case stamp it on each object they
        // build.
        mLocationId = request.getLocationId();
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // Only start-tag attributes are read. Other element names fall through the switch
                // untouched, and each repeated tour element adds one more Tour.
                switch (localName) {
                    case "accommodation_booking":
                        mLocationDetails.setAccommodationBookingProvider(
                                AccommodationBookingProvider.fromId(parseInt(atts.getValue("provider_id"), 0)));
                        mLocationDetails.setAccommodationBookingUrl(atts.getValue("url"));
                        mLocationDetails.setAccommodationBookingFromPrice(parseDouble(atts.getValue("from_price"), 0.0));
                        mLocationDetails.setAccommodationBookingCurrencyCode(atts.getValue("currency_code"));
                        break;
                    case "tours":
                        String offset = atts.getValue("display_offset");
                        String repeatRate = atts.getValue("display_repeat_rate");
                        // An absent attribute leaves the field null. Only a present value goes
                        // through parseInt, with fallback 0 for the offset and 1 for the repeat
                        // rate.
                        mLocationDetails.setDisplayOffset(offset == null ? null : parseInt(offset, 0));
                        mLocationDetails.setDisplayRepeatRate(repeatRate == null ? null : parseInt(repeatRate, 1));
                        break;
                    case "tour":
                        // Tours are appended in document order.
                        mLocationDetails.getTours().add(newTour(atts));
                        break;
                    case "yelp_rating":
                        YelpRating rating = new YelpRating();
                        // The rating gets the same location id and language as the tours, so both
                        // can be stored against the request that fetched them.
                        rating.setLocationId(mLocationId);
                        rating.setLanguage(getLanguage());
                        rating.setRating(parseDouble(atts.getValue("rating"), 0.0));
                        rating.setUrl(atts.getValue("url"));
                        rating.setReviewText(atts.getValue("review_text"));
                        mLocationDetails.setYelpRating(rating);
                        break;
                }
            }
        };
    }

    /**
     * Maps one tour element's attributes onto a new Tour, stamped with this response's location id
     * and language.
     */
    private Tour newTour(Attributes atts) {
        Tour tour = new Tour();
        tour.setLocationId(mLocationId);
        tour.setLanguage(getLanguage());
        tour.setTourProviderId(parseInt(atts.getValue("tour_provider_id"), 0));
        tour.setExternalId(atts.getValue("external_id"));
        tour.setPosition(parseInt(atts.getValue("position"), 0));
        tour.setTags(atts.getValue("tags"));
        tour.setTitle(atts.getValue("title"));
        tour.setDescription(atts.getValue("description"));
        tour.setDuration(atts.getValue("duration"));
        tour.setCurrency(atts.getValue("currency"));
        String price = atts.getValue("price");
        // An absent price stays null, unlike the rating, which falls back to 0.0. This keeps a
        // missing price distinct from a price of 0.0.
        tour.setPrice(price == null ? null : parseDouble(price, 0.0));
        tour.setCategory(atts.getValue("category"));
        tour.setPriceFormatted(atts.getValue("price_formatted"));
        tour.setUrl(atts.getValue("url"));
        tour.setImageUrl(atts.getValue("image_url"));
        tour.setRating(parseDouble(atts.getValue("rating"), 0.0));
        // The created time is this device's clock at parse time, not a value from the server.
        tour.setCreated(new Date());
        return tour;
    }

    /**
     * Never null; holds defaults when the request failed.
     */
    public LocationDetails getLocationDetails() {
        return mLocationDetails;
    }

    public List<Tour> getTourList() {
        // Both this and getYelpRating delegate to mLocationDetails rather than keeping separate
        // fields.
        return mLocationDetails.getTours();
    }

    public YelpRating getYelpRating() {
        return mLocationDetails.getYelpRating();
    }
}
