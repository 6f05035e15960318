/*
 * Parses the guide search reply, an XML stream of "list" elements, into TransientGuide objects.
 * newContentHandler returns a SAX handler that reads the attributes of each "list" start tag,
 * builds a guide and its Texts, and appends the guide to mGuides. getGuides returns that same
 * list, so it only holds guides once the base class has run the handler over the response. The
 * language from the request is copied onto every guide and its texts, and the application context
 * is used to read resource flags while parsing.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.database.GuideProductType;
import com.garsavex.models.Language;
import com.garsavex.models.Texts;
import com.garsavex.models.TransientGuide;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetListedGuidesResponse extends XMLResponse {

    public static final String ELEMENT_LOCATION = "list";
    public static final String LOCATION_ATTR_ID = "id";
    public static final String LOCATION_ATTR_TYPE_ID = "type_id";
    public static final String LOCATION_ATTR_NAME = "name";
    public static final String LOCATION_ATTR_VOTES = "votes";
    public static final String LOCATION_ATTR_MARKET_PRICE = "price";
    public static final String LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER = "guide_location_count_communicated";
    public static final String LOCATION_ATTR_LOCATIONS_NUMBER = "guide_location_count";
    public static final String LOCATION_ATTR_PRODUCT_TYPE_ID = "product_type_id";
    public static final String LOCATION_ATTR_TYPEGROUP_ID = "typegroup_id";
    public static final String LOCATION_ATTR_TYPE_NAME = "type_name";
    public static final String LOCATION_ATTR_IAPP_ID = "iapp_id";
    public static final String LOCATION_ATTR_IAPP_ID_MINIAPP = "inapp_id_miniapp";
    public static final String LOCATION_ATTR_PARENTS_NAME = "parents_name";
    public static final String LOCATION_ATTR_DISCOUNT = "discount";
    public static final String LOCATION_ATTR_MAIN_PUBLISHER_ID = "main_publisher_id";
    public static final String LOCATION_ATTR_GUIDE_MAJOR_UPDATE_DATE = "guide_major_update_date";
    public static final String LOCATION_ATTR_COMMON_NAME = "common_name";
    public static final String LOCATION_ATTR_MARKET_PRODUCT_CODE = "market_product_code";
    public static final String LOCATION_ATTR_BOOKSHELF_IMAGE_URL = "bookshelf_icon_large";
    public static final String LOCATION_ATTR_KEYWORDS = "keywords";
    public static final String LOCATION_ATTR_TRIP_ID = "trip_id";
    public static final String LOCATION_ATTR_LONGITUDE = "longitude";
    public static final String LOCATION_ATTR_LATITUDE = "latitude";
    public static final String LOCATION_ATTR_ADDED_TO_TRIP_COUNT = "added_to_trip_count";
    public static final String LOCATION_ATTR_CPP_ID = "content_partner_product_id";

    /**
     * Starts empty and only the handler appends to it. Entries without a name or with location id
     * 0 are never added, so an empty reply, or one holding only such entries, leaves it empty.
     */
    private List<TransientGuide> mGuides = new ArrayList<TransientGuide>();
    private Language mLanguage = null;

    private Context mApplicationContext;

    protected GetListedGuidesResponse(Language language, APIRequest request, HttpResponse response, Exception requestError) {
        super(request, response, requestError);
        // Keeps the application context rather than the request's own context, and reads resources
        // from it while each element is parsed.
        mApplicationContext = request.getContext().getApplicationContext();
        mLanguage = language;
    }

    public List<TransientGuide> getGuides() {
        return mGuides;
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes atts) throws SAXException {
                // Other element names are ignored, so wrapper or nested elements add nothing, and
                // each "list" start tag yields at most one guide.
                if (ELEMENT_LOCATION.equals(localName)) {
                    TransientGuide transientGuide = new TransientGuide();
                    transientGuide.setLanguage(mLanguage);

                    transientGuide.setName(atts.getValue(LOCATION_ATTR_NAME));
                    // Numeric attributes go through parseInt and parseDouble with an explicit
                    // default, so missing counts and coordinates become 0, while the type id and
                    // type group id default to 7 and 2.
                    transientGuide.setVotes(parseInt(atts.getValue(LOCATION_ATTR_VOTES), 0));
                    transientGuide.setAddedToTripCount(parseInt(atts.getValue(LOCATION_ATTR_ADDED_TO_TRIP_COUNT), 0));
                    transientGuide.setLongitude(parseDouble(atts.getValue(LOCATION_ATTR_LONGITUDE), 0D));
                    transientGuide.setLatitude(parseDouble(atts.getValue(LOCATION_ATTR_LATITUDE), 0D));
                    transientGuide.setCategorySubId(parseInt(atts.getValue(LOCATION_ATTR_TYPE_ID), 7));
                    transientGuide.setCategoryId(parseInt(atts.getValue(LOCATION_ATTR_TYPEGROUP_ID), 2));
                    transientGuide.setLocationId(parseInt(atts.getValue(LOCATION_ATTR_ID), 0));

                    // When the is_garsavex_miniapp flag is true, the guide whose location id
                    // equals the single guide id takes its product id from inapp_id_miniapp. Every
                    // other guide, and every guide when the flag is false, uses iapp_id. The
                    // comparison needs the location id, so it must be set above this point.
                    if (mApplicationContext.getResources().getBoolean(R.bool.is_garsavex_miniapp) &&
                            SingleGuideAppUtils.getSingleGuideId(mApplicationContext) == transientGuide.getLocationId()) {
                        transientGuide.setInAppProductId(atts.getValue(LOCATION_ATTR_IAPP_ID_MINIAPP));
                    } else {
                        transientGuide.setInAppProductId(atts.getValue(LOCATION_ATTR_IAPP_ID));
                    }

                    // A missing product_type_id is passed to GuideProductType.valueOf as 0.
                    transientGuide.setProductType(GuideProductType.valueOf(parseInt(atts.getValue(LOCATION_ATTR_PRODUCT_TYPE_ID), 0)));
                    transientGuide.setTripId(parseInt(atts.getValue(LOCATION_ATTR_TRIP_ID), 0));
                    transientGuide.setMarketProductCode(atts.getValue(LOCATION_ATTR_MARKET_PRODUCT_CODE));
                    transientGuide.setFormattedPrice(atts.getValue(LOCATION_ATTR_MARKET_PRICE));
                    transientGuide.setNumberOfLocations(parseInt(atts.getValue(LOCATION_ATTR_LOCATIONS_NUMBER), 0));
                    transientGuide.setCommunicatedNumberOfLocations(parseInt(atts.getValue(LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER), 0));
                    transientGuide.setBookShelfImageURL(atts.getValue(LOCATION_ATTR_BOOKSHELF_IMAGE_URL));
                    transientGuide.setKeywords(atts.getValue(LOCATION_ATTR_KEYWORDS));
                    transientGuide.setDiscountText(atts.getValue(LOCATION_ATTR_DISCOUNT));
                    transientGuide.setContentPartnerProductId(parseInt(atts.getValue(LOCATION_ATTR_CPP_ID), 0));

                    // The texts use the location id as both the location id and the guide id, and
                    // copy the name and trip id already parsed into the guide, so those setters
                    // must run first.
                    Texts guideTexts = new Texts();
                    guideTexts.setLanguage(mLanguage);
                    guideTexts.setLocationId(transientGuide.getLocationId());
                    guideTexts.setGuideId(transientGuide.getLocationId());
                    guideTexts.setTripId(transientGuide.getTripId());
                    guideTexts.setCategorySubName(atts.getValue(LOCATION_ATTR_TYPE_NAME));
                    guideTexts.setName(transientGuide.getName());
                    guideTexts.setParentsName(atts.getValue(LOCATION_ATTR_PARENTS_NAME));
                    transientGuide.setTexts(guideTexts);
                    transientGuide.setMainPublisherId(parseInt(atts.getValue(LOCATION_ATTR_MAIN_PUBLISHER_ID), 0));
                    transientGuide.setLanguage(mLanguage);

                    // The attribute is read as seconds and multiplied by 1000 because Date counts
                    // milliseconds; for example, 1500 becomes a Date at 1,500,000 ms. A missing or
                    // zero value leaves the major update unset.
                    long majorUpdateTimestamp = parseLong(atts.getValue(LOCATION_ATTR_GUIDE_MAJOR_UPDATE_DATE), 0l);
                    if (majorUpdateTimestamp != 0) {
                        transientGuide.setMajorUpdate(new Date(majorUpdateTimestamp * 1000l));
                    }

                    transientGuide.setCommonName(atts.getValue(LOCATION_ATTR_COMMON_NAME));

                    // A guide is kept only if it has a name and a non-zero location id. Because a
                    // missing id parses to 0, an element without an id or a name is dropped after
                    // being fully built.
                    if ((transientGuide.getName() != null) && (transientGuide.getLocationId() != 0)) {
                        mGuides.add(transientGuide);
                    }
                }

            }
        };
    }
}
