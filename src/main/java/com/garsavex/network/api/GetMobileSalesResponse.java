/*
 * Parses the mobile sales reply into two lists, guide sales and package sales, plus the server
 * timestamp. The SAX handler records the timestamp from the "response" element and uses the
 * "guides" and "packages" start tags to track which section it is in. It then sends each "list"
 * element to parseGuideMobileSale or parsePackageMobileSale to match that section. Both parsers
 * stamp each sale with the request's language.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideMobileSale;
import com.garsavex.guide.PackageMobileSale;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetMobileSalesResponse extends XMLResponse {

    /**
     * Stays 0 until a "response" element is seen, and is also 0 when that element has no timestamp
     * attribute.
     */
    private long mRequestTimestampSeconds;

    private final List<GuideMobileSale> mGuideMobileSales;
    private final List<PackageMobileSale> mPackageMobileSales;

    private Language mLanguage;

    protected GetMobileSalesResponse(GetMobileSalesRequest request, HttpResponse response, Exception requestError) {
        super(request, response, requestError);
        mLanguage = request.getLanguage();
        mGuideMobileSales = new ArrayList<GuideMobileSale>();
        mPackageMobileSales = new ArrayList<PackageMobileSale>();
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            // After a "guides" or "packages" start tag, exactly one of these flags is true. Only
            // those two tags change the flags, so each "list" goes to whichever section was opened
            // last.
            private boolean mIsInGuides;
            private boolean mIsInPackages;

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                switch (localName) {
                    case "response":
                        mRequestTimestampSeconds = parseLong(attributes.getValue("timestamp"), 0L);
                        break;
                    case "guides":
                        mIsInGuides = true;
                        mIsInPackages = false;
                        break;
                    case "packages":
                        mIsInPackages = true;
                        mIsInGuides = false;
                        break;
                    case "list":
                        // A "list" element that comes before either section tag matches neither
                        // flag and is skipped.
                        if (mIsInGuides) {
                            mGuideMobileSales.add(parseGuideMobileSale(attributes, mLanguage));
                        } else if (mIsInPackages) {
                            mPackageMobileSales.add(parsePackageMobileSale(attributes, mLanguage));
                        }
                        break;
                }
            }
        };
    }

    private static GuideMobileSale parseGuideMobileSale(Attributes attributes, Language language) {
        int guideId = parseInt(attributes.getValue("guide_id"), 0);
        // A missing location_type_id is passed to LocationType.getType as 0, and missing ids and
        // user ids become 0.
        LocationType guideType = LocationType.getType(parseInt(attributes.getValue("location_type_id"), 0));
        String guideName = attributes.getValue("name");
        long userId = parseLong(attributes.getValue("linked_user_id"), 0L);
        String userEmail = attributes.getValue("linked_user_email");
        long saleId = parseLong(attributes.getValue("mobile_sale_id"), 0L);

        return new GuideMobileSale(guideId, guideType, language, guideName, userId, userEmail, saleId);
    }

    private static PackageMobileSale parsePackageMobileSale(Attributes attributes, Language language) {
        String packageName = attributes.getValue("name");
        int couponId = parseInt(attributes.getValue("coupon_id"), 0);
        long saleId = parseLong(attributes.getValue("mobile_sale_id"), 0L);
        long ownerId = parseLong(attributes.getValue("linked_user_id"), 0L);
        String ownerEmail = attributes.getValue("linked_user_email");
        String notification = attributes.getValue("notification");
        // uses_left defaults to -1 rather than 0, so a missing count can be told apart from zero
        // uses left.
        int nrOfTimesLeft = parseInt(attributes.getValue("uses_left"), -1);

        return new PackageMobileSale(packageName, couponId, saleId, language, ownerId, ownerEmail, notification, nrOfTimesLeft);
    }

    public List<GuideMobileSale> getGuideMobileSales() {
        return mGuideMobileSales;
    }

    public List<PackageMobileSale> getPackageMobileSales() {
        return mPackageMobileSales;
    }

    public long getRequestTimestampSeconds() {
        return mRequestTimestampSeconds;
    }

}
