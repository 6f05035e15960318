/*
 * Parses the package listing reply into PackageDeal objects and keeps only the ones this build can
 * sell. The constructor turns the supported_package_type_ids resource into a set of PackageType
 * values. The SAX handler from newContentHandler builds a deal from each "list" start tag and
 * fills its text, coupon, media, type and price fields. It adds the deal to mDeals only if the
 * deal's type is in that set and, for standard packages, the coupon check passes.
 * getListedPackages returns that list after parsing.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetListedPackagesResponse extends XMLResponse {

    public static final String ELEMENT_PACKAGE_DEALS = "list";
    public static final String PACKAGE_DEAL_ATTR_COUPON_ID = "coupon_id";
    public static final String PACKAGE_DEAL_ATTR_USES_PER_CLIENT = "uses_per_client";
    public static final String PACKAGE_DEAL_ATTR_CPP_ID = "content_partner_product_id";
    public static final String PACKAGE_DEAL_ATTR_BUTTON_TITLE = "product_button_title";
    public static final String PACKAGE_DEAL_ATTR_TITLE = "product_title";
    public static final String PACKAGE_DEAL_ATTR_SUBTITLE = "product_subtitle";
    public static final String PACKAGE_DEAL_ATTR_IN_APP_ID = "iapp_id";
    public static final String PACKAGE_DEAL_ATTR_DISCOUNT_TEXT = "discount";
    public static final String PACKAGE_DEAL_ATTR_PRICE = "price";
    public static final String PACKAGE_DEAL_ATTR_CURRENCY = "currency";
    public static final String PACKAGE_DEAL_ATTR_DESCRIPTION = "product_description";
    public static final String PACKAGE_DEAL_ATTR_COMMON_NAME = "common_name";
    private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_ID = "cover_media_id";
    private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
    private static final String PACKAGE_DEAL_ATTR_TYPE_ID = "type_id";

    private final List<PackageDeal> mDeals = new ArrayList<PackageDeal>();
    private Language mLanguage;
    private Context mContext;
    private Set<PackageType> mSupportedPackageTypes;

    protected GetListedPackagesResponse(GetListedPackagesRequest request, HttpResponse response, Exception requestError) {
        super(request, response, requestError);
        mLanguage = request.getLanguage();
        mContext = request.getContext();
        // Built from the same resource array the request sends as type_ids, so any returned deal
        // whose type is not in that array is dropped here.
        mSupportedPackageTypes = new HashSet<PackageType>();
        int[] packageTypeIds = request.getContext().getResources().getIntArray(R.array.supported_package_type_ids);
        for (int id : packageTypeIds) {
            mSupportedPackageTypes.add(PackageType.valueOf(id));
        }
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes atts) throws SAXException {
                // Only "list" start tags create deals; every other element passes through the
                // switch without effect.
                switch (localName) {
                    case ELEMENT_PACKAGE_DEALS:
                        PackageDeal deal = new PackageDeal();
                        // A missing coupon id becomes -1, which the standard-package check below
                        // treats as no usable coupon.
                        deal.setCouponId(parseInt(atts.getValue(PACKAGE_DEAL_ATTR_COUPON_ID), -1));
                        deal.setDiscountText(atts.getValue(PACKAGE_DEAL_ATTR_DISCOUNT_TEXT));
                        deal.setProductButtonTitle(atts.getValue(PACKAGE_DEAL_ATTR_BUTTON_TITLE));
                        deal.setProductSubtitle(atts.getValue(PACKAGE_DEAL_ATTR_SUBTITLE));
                        deal.setProductTitle(atts.getValue(PACKAGE_DEAL_ATTR_TITLE));
                        // The server sends literal backslash-n sequences that are turned into real
                        // line breaks; a missing description attribute is kept as null.
                        String description = atts.getValue(PACKAGE_DEAL_ATTR_DESCRIPTION);
                        deal.setProductDescription(description == null ? null : description.replace("\\n", "\n"));
                        deal.setInAppId(atts.getValue(PACKAGE_DEAL_ATTR_IN_APP_ID));
                        deal.setContentPartnerProductId(parseInt(atts.getValue(PACKAGE_DEAL_ATTR_CPP_ID), 0));
                        deal.setLanguage(mLanguage);
                        deal.setCommonName(atts.getValue(PACKAGE_DEAL_ATTR_COMMON_NAME));
                        deal.setUsesPerClient(parseInt(atts.getValue(PACKAGE_DEAL_ATTR_USES_PER_CLIENT), 0));
                        deal.setCoverMediaId(parseLong(atts.getValue(PACKAGE_DEAL_ATTR_COVER_MEDIA_ID), 0L));
                        deal.setCoverMediaAuthor(atts.getValue(PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR));

                        // A missing type_id is read as -1 and mapped to STANDARD rather than
                        // passed to valueOf.
                        int typeId = parseInt(atts.getValue(PACKAGE_DEAL_ATTR_TYPE_ID), -1);
                        deal.setType(typeId == -1 ? PackageType.STANDARD : PackageType.valueOf(typeId));

                        // Price and currency are set together or not at all. A deal with price 0,
                        // no price, or an empty currency keeps whatever price and currency
                        // PackageDeal starts with.
                        double price = parseDouble(atts.getValue(PACKAGE_DEAL_ATTR_PRICE), 0D);
                        String currency = atts.getValue(PACKAGE_DEAL_ATTR_CURRENCY);
                        if (price != 0 && !TextUtils.isEmpty(currency)) {
                            deal.setPrice(price);
                            deal.setCurrency(currency);
                        }

                        // Deals of unsupported types are dropped without notice. Supported deals
                        // split into standard packages, which need a matching coupon, and all
                        // other types, which are always kept.
                        if (mSupportedPackageTypes.contains(deal.getType())) {
                            if (deal.getType() == PackageType.STANDARD) {
                                // A standard deal is kept only when its coupon id is not -1, its
                                // uses per client is not -1, and the coupon id equals either the
                                // decoy or the unlimited package coupon id from resources. For
                                // example, with those set to 10 and 20, coupon 20 is kept and
                                // coupon 15 is dropped.
                                if (deal.getCouponId() != -1 && deal.getUsesPerClient() != -1
                                        && (deal.getCouponId() == mContext.getResources().getInteger(R.integer.decoy_package_coupon_id)
                                        || deal.getCouponId() == mContext.getResources().getInteger(R.integer.unlimited_package_coupon_id))) {
                                    // We got a usable coupon - supported standard package TYPE
                                    deal.setPurchaseType(MobilePurchaseType.PACKAGE);
                                    mDeals.add(deal);
                                }
                            } else {
                                // Gift packages get the GIFT_PACKAGE purchase type; every other
                                // supported non-standard type is sold as PACKAGE.
                                deal.setPurchaseType(deal.getType() == PackageType.GIFT_PACKAGE ? MobilePurchaseType.GIFT_PACKAGE : MobilePurchaseType.PACKAGE); // Supported non-standard package TYPE
                                mDeals.add(deal);
                            }
                        }
                        break;
                }
            }
        };
    }

    public List<PackageDeal> getListedPackages() {
        return mDeals;
    }

}
