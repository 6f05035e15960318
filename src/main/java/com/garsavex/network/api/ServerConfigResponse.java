/*
 * Turns the server's configuration XML into fields that callers read through getters.
 * newContentHandler returns a SAX handler whose doStartElement fills those fields. The config
 * element's attributes set the guide version, the ad network lists, the exchange-rate text, the
 * CRM notification maps, the hold-off times, the flags and the id blacklists. A test element is
 * kept only between the start and end of ab_tests, tracked by mIsInAbTests, which endElement
 * clears. The user_data element sets the upsell intent fields.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.notification.crm.CrmNotificationAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This XML is the configuration feedback for the mobile app. It tells the app about:
 * <ul>
 *     <li>the latest guide version (attribute <strong>guide_version</strong> of the
 *      <em>config</em> element).</li>
 *      <li>ad networks available with user paid packages from
 *      <strong>ad_networks_paid</strong> attribute.</li>
 *      <li>ad networks available with free packages from
 *      <strong>ad_networks_free</strong> attribute.</li>
 *      <li>the euro exchange rates
 *      in <strong>exchange_rates_EUR</strong> attribute.</li>
 *      <li>the Skobbler versions available in <strong>zentatec_available_versions</strong>
 *      attribute.</li>
 *      <li>CRM notification response attributes, see {@link CrmNotificationAttributes}</li>
 * </ul>
 */
public class ServerConfigResponse extends XMLResponse implements Serializable {

    private static final long serialVersionUID = -4402528781777359553L;

    /**
     * Element and attribute names matched in doStartElement; changing a value changes which XML
     * attribute is read, not just a label.
     */
    public static final String ELEMENT_CONFIG = "config";
    public static final String ATTR_GUIDE_VERSION = "guide_version";
    public static final String ATTR_AD_NETWORK_FREE = "ad_networks_free";
    public static final String ATTR_AD_NETWORK_PAID = "ad_networks_paid";
    public static final String ATTR_EXCHANGE_RATES_EU = "exchange_rates_EUR";
    public static final String ATTR_ZENTATEC_AVAILABLE_VERSIONS = "zentatec_available_versions";
    public static final String ATTR_SESSION_CHECK_HOLDOFF_TIME = "session_check_holdoff_time";
    public static final String ATTR_GET_MOBILE_SALES_HOLDOFF_TIME = "get_mobile_sales_holdoff_time";
    public static final String ATTR_BLOG_URL = "blog_url";
    public static final String ATTR_FLIGHT_BOOKING_ENABLED = "flight_booking_enabled";
    public static final String ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST = "flight_booking_location_blacklist";
    public static final String ATTR_OPEN_HELP_AS_EMAIL = "open_help_as_email";

    /**
     * Names for the A/B test block and the user_data element, whose upsell attributes mirror the
     * query parameters SetUpsellIntentRequest sends.
     */
    public static final String ELEMENT_AB_TESTS = "ab_tests";
    public static final String ELEMENT_TEST = "test";
    public static final String ELEMENT_USER_DATA = "user_data";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VARIANT = "variant";
    public static final String ATTR_UPSELL_INTENT_TYPE = "upsell_intent_type";
    public static final String ATTR_UPSELL_INTENT_LOCATION_ID = "upsell_intent_location_id";
    public static final String ATTR_UPSELL_INTENT_USER_EMAIL = "upsell_intent_email";
    public static final String ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER = "upsell_intent_provider";
    public static final String ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE =
            "upsell_intent_supported_languages_message";
    public static final String ATTR_ENHANCED_RATING_ENABLED = "enhanced_rating_enabled";
    public static final String ATTR_CHAPTER_ID_BLACKLIST = "chapter_id_blacklist";


    /**
     * Stays -1 until setErrorCode is called; the XML handler never writes it.
     */
    private int mErrorCode = -1;

    private int mGuideVersion;
    /**
     * Starts empty so the getter is non-null when zentatec_available_versions is absent; when
     * present it is replaced by the fixed-size list from Arrays.asList, which cannot be added to
     * or removed from.
     */
    private List<String> mSkobblerAvailableVersions = new ArrayList<String>();

    /**
     * Null when no config element was parsed or ad_networks_free is absent; an empty list when
     * every listed name was unrecognized.
     */
    private List<AdNetwork> mAdNetworkFree;

    private List<AdNetwork> mAdNetworkPaid;

    private String mExchangeRatesFromEURcsv;

    /**
     * True only between the start and end tags of ab_tests, so test elements found elsewhere are
     * ignored.
     */
    private boolean mIsInAbTests;

    /**
     * Maps test name to variant; a repeated name keeps the variant of its last test element.
     */
    private Map<String, String> mAbTestEntries = new HashMap<String, String>();

    private boolean mEnhancedRatingEnabled;

    private SetUpsellIntentRequest.UpsellIntentType mUpsellIntentType;

    private int mUpsellIntentLocationId;
    private String mUpSellIntentUserEmail;
    private String mUpSellIntentUserIdentityProviderName;
    private String mUpSellIntentSupportedLanguagesMessage;

    /**
     * Both hold-off values are in seconds and read as 0 when the attribute is missing or
     * unparsable by parseLong with its 0 fallback.
     */
    private long mSessionCheckHoldoffSeconds;
    private long mGetMobileSalesHoldoffSeconds;

    /**
     * Both stay null until a config element is parsed; their getters substitute empty maps.
     */
    private Map<String, Integer> mCrmNotificationInts;
    private Map<String, String> mCrmNotificationStrings;

    private String mBlogUrl;
    private boolean mFlightBookingEnabled;
    private Set<Integer> mFlightBookingLocationBlacklist;
    private boolean mOpenHelpAsEmail;
    /**
     * Starts empty and is replaced by a new set when a config element is parsed.
     */
    private Set<Integer> mChapterIdBlacklist = new HashSet<Integer>();

    protected ServerConfigResponse(APIRequest request, HttpResponse response, Exception parsingError) {
        super(request, response, parsingError);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // Matching uses localName, so a namespace prefix does not matter; elements not
                // listed fall through and are ignored.
                switch (localName) {
                    case ELEMENT_CONFIG:
                        String guideVersionValue = attributes.getValue(ATTR_GUIDE_VERSION);
                        String skobblerAvailableVersionsValue = attributes.getValue(ATTR_ZENTATEC_AVAILABLE_VERSIONS);
                        if (skobblerAvailableVersionsValue != null) {
                            // String.split drops trailing empty pieces but keeps inner ones:
                            // "a;b;" gives [a, b], while "a;;b" gives [a, "", b].
                            mSkobblerAvailableVersions = Arrays.asList(skobblerAvailableVersionsValue.split(";"));
                        }

                        if (guideVersionValue != null) {
                            // When the attribute is absent the field keeps its previous value, 0
                            // on a fresh object; 0 is also the fallback passed to parseInt.
                            mGuideVersion = parseInt(guideVersionValue, 0);
                        }

                        String adNetworksFreeCSV = attributes.getValue(ATTR_AD_NETWORK_FREE);
                        // Unlike the other attributes, an absent ad network attribute yields null
                        // rather than an empty list; see parseAdNetworks.
                        mAdNetworkFree = parseAdNetworks(adNetworksFreeCSV);


                        String adNetworkPaidCSV = attributes.getValue(ATTR_AD_NETWORK_PAID);
                        mAdNetworkPaid = parseAdNetworks(adNetworkPaidCSV);

                        // Stored raw and unparsed; null when the attribute is absent.
                        mExchangeRatesFromEURcsv = attributes.getValue(ATTR_EXCHANGE_RATES_EU);

                        // Each map reads only the attribute names listed in
                        // CrmNotificationAttributes, not arbitrary attributes.
                        mCrmNotificationInts = loadCrmNotificationIntegers(attributes);
                        mCrmNotificationStrings = loadCrmNotificationStrings(attributes);

                        // Only the exact string "1" enables a flag; "true", "yes" or a missing
                        // attribute all give false. The two flags below follow the same rule.
                        mEnhancedRatingEnabled = "1".equals(attributes.getValue(ATTR_ENHANCED_RATING_ENABLED));

                        mSessionCheckHoldoffSeconds = parseLong(attributes.getValue(ATTR_SESSION_CHECK_HOLDOFF_TIME), 0);
                        mGetMobileSalesHoldoffSeconds = parseLong(attributes.getValue(ATTR_GET_MOBILE_SALES_HOLDOFF_TIME), 0);

                        mBlogUrl = attributes.getValue(ATTR_BLOG_URL);
                        mFlightBookingEnabled = "1".equals(attributes.getValue(ATTR_FLIGHT_BOOKING_ENABLED));
                        // Parsed into a new set each time, so a config element without this
                        // attribute yields an empty set, never null.
                        mFlightBookingLocationBlacklist = parseIntegerSetFromCsv(attributes.getValue(ATTR_FLIGHT_BOOKING_LOCATION_BLACKLIST));

                        mChapterIdBlacklist = parseIntegerSetFromCsv(attributes.getValue(ATTR_CHAPTER_ID_BLACKLIST));

                        mOpenHelpAsEmail = "1".equals(attributes.getValue(ATTR_OPEN_HELP_AS_EMAIL));
                        break;
                    case ELEMENT_AB_TESTS:
                        mIsInAbTests = true;
                        break;
                    case ELEMENT_TEST:
                        // Without this check, a test element outside ab_tests would be recorded.
                        if (mIsInAbTests) {
                            String name = attributes.getValue(ATTR_NAME);
                            String value = attributes.getValue(ATTR_VARIANT);

                            // Both name and variant must be non-empty, or the entry is skipped.
                            if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
                                mAbTestEntries.put(name, value);
                            }
                        }
                        break;
                    case ELEMENT_USER_DATA:
                        String suggestedSupportLanguages = attributes.getValue(ATTR_UPSELL_INTENT_SUPPORTED_LANGUAGES_MESSAGE);
                        // Email, provider and message are only overwritten by non-empty values, so
                        // an empty attribute leaves an earlier value in place.
                        if (suggestedSupportLanguages != null && !suggestedSupportLanguages.isEmpty()) {
                            mUpSellIntentSupportedLanguagesMessage = suggestedSupportLanguages;
                        }

                        String upsellIntentLocationIdValue = attributes.getValue(ATTR_UPSELL_INTENT_LOCATION_ID);
                        // The parsed id maps to the matching enum constant: 3 gives
                        // UNLIMITED_UPSELL, while an unknown id such as 7, or 0, gives NONE.
                        mUpsellIntentType = SetUpsellIntentRequest.UpsellIntentType.valueOf(parseInt(attributes.getValue(ATTR_UPSELL_INTENT_TYPE), 0));

                        // An absent location id keeps the previous value, 0 on a fresh object.
                        if(upsellIntentLocationIdValue != null)
                            mUpsellIntentLocationId = parseInt(upsellIntentLocationIdValue, 0);

                        String associatedUserEmail = attributes.getValue(ATTR_UPSELL_INTENT_USER_EMAIL);
                        if (associatedUserEmail != null && !associatedUserEmail.isEmpty()) {
                            mUpSellIntentUserEmail = associatedUserEmail;
                        }

                        String associatedUserIdentityProviderName = attributes.getValue(ATTR_UPSELL_INTENT_USER_IDENTITY_PROVIDER);
                        if (associatedUserIdentityProviderName != null && !associatedUserIdentityProviderName.isEmpty()) {
                            mUpSellIntentUserIdentityProviderName = associatedUserIdentityProviderName;
                        }

                        break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                switch (localName) {
                    case ELEMENT_AB_TESTS:
                        // Clearing the flag here ends A/B test collection, so later test elements
                        // are ignored until another ab_tests starts.
                        mIsInAbTests = false;
                        break;
                }
            }
        };
    }

    /**
     * Null or empty input gives an empty set, never null. Each comma-separated piece goes through
     * StringUtils.parseInt with -1 as the fallback, and any piece yielding -1 is dropped. So -1
     * itself can never be a member, and duplicates collapse in the HashSet.
     */
    private Set<Integer> parseIntegerSetFromCsv(String csv) {
        Set<Integer> set = new HashSet<Integer>();
        if (csv != null && !csv.isEmpty()) {
            String[] split = StringUtils.split(csv, ',');
            for (String s : split) {
                int i = StringUtils.parseInt(s, -1);
                if (i != -1) {
                    set.add(i);
                }
            }
        }
        return set;
    }

    /**
     * Builds the integer CRM map. Attributes that are missing or empty, non-numeric, or zero are
     * logged and skipped, so the map holds only non-zero values that were actually sent.
     */
    private HashMap<String, Integer> loadCrmNotificationIntegers(Attributes attributes) {
        HashMap<String, Integer> crmNotificationInts = new HashMap<String, Integer>();
        for (String attributeName : CrmNotificationAttributes.CRM_NOTIFICATION_INTEGER_ATTRIBUTES) {
            String attributeValueString = attributes.getValue(attributeName);
            if (TextUtils.isEmpty(attributeValueString)) {
                TwLog.i(getClass(), "No value received for CRM notification attribute: " + attributeName);
                continue;
           }
            int attributeValue;
            try {
                // Integer.valueOf throws NumberFormatException for input like "abc", "2.5" or
                // "3000000000" (beyond int range); each such value is skipped, not defaulted.
                attributeValue = Integer.valueOf(attributeValueString);
            }
            catch (NumberFormatException e) {
                TwLog.e(getClass(), "Non-number value received for CRM notification attribute " +
                        attributeName + ": " + attributeValueString);
                continue;
            }
            // Zero counts as "not set", so callers never see a 0 entry; "30" is stored as 30.
            if (attributeValue == 0) {
                TwLog.i(getClass(), "Zero value received for CRM notification attribute: " + attributeName);
                continue;
            }
            crmNotificationInts.put(attributeName, attributeValue);
        }
        return crmNotificationInts;
    }

    /**
     * Same pattern as the integer map, but any non-empty value is kept as is.
     */
    private HashMap<String, String> loadCrmNotificationStrings(Attributes attributes) {
        HashMap<String, String> crmNotificationStrings = new HashMap<String, String>();
        for (String attributeName : CrmNotificationAttributes.CRM_NOTIFICATION_STRING_ATTRIBUTES) {
            String attributeValue = attributes.getValue(attributeName);
            if (TextUtils.isEmpty(attributeValue)) {
                TwLog.i(getClass(), "No value received for CRM notification attribute: " + attributeName);
                continue;
            }
            crmNotificationStrings.put(attributeName, attributeValue);
        }
        return crmNotificationStrings;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Gets the latest guide version available.
     *
     * @return a number (e.g. 2)
     */
    public int getGuideVersion() {
        return mGuideVersion;
    }

    /** @return The ID of the location of the upsell intent */
    public int getUpSellIntentLocationId() {
        return mUpsellIntentLocationId;
    }

    /** @return The user email of the upsell intent, or <code>null</code>. */
    public String getUpSellIntentUserEmail() {
        return mUpSellIntentUserEmail;
    }

    /** @return The identity provider name (see {@link com.garsavex.account.IdentityProvider}),
     * or <code>null</code>. */
    public String getUpSellIntentUserIdentityProviderName() {
        return mUpSellIntentUserIdentityProviderName;
    }

    /** @return Message to show users about their language of support */
    public String getUpSellIntentSupportedLanguagesMessage() {
        return mUpSellIntentSupportedLanguagesMessage;
    }

    /**
     * Gets the available Skobbler maps versions.
     * @return list with all map versions that are still available.
     */
    public List<String> getSkobblerAvailableVersions() {
        return mSkobblerAvailableVersions;
    }

    public List<AdNetwork> getAdNetworkFree() {
        return mAdNetworkFree;
    }

    public List<AdNetwork> getAdNetworkPaid() {
        return mAdNetworkPaid;
    }

    public Map<String, Integer> getCrmNotificationInts() {
        // Falls back to an immutable empty map when no config element was parsed, so callers need
        // no null check.
        return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer>emptyMap();
    }

    public Map<String, String> getCrmNotificationStrings() {
        return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String>emptyMap();
    }

    public boolean isEnhancedRatingEnabled() {
        return mEnhancedRatingEnabled;
    }

    /**
     * Gets the exchange rates from EUR as sent by the server.
     * @return the raw value of the exchange rates attribute, or <code>null</code>.
     */
    public String getExchangeRatesFromEURcsv() {
        return mExchangeRatesFromEURcsv;
    }

    public long getSessionCheckHoldoffSeconds() {
        return mSessionCheckHoldoffSeconds;
    }

    public long getGetMobileSalesHoldoffSeconds() {
        return mGetMobileSalesHoldoffSeconds;
    }

    /**
     * Null input returns null. Otherwise each comma-separated name is trimmed and looked up by
     * AdNetwork.valueOf, which is case-sensitive. Unknown names are logged and skipped, so "A,
     * bogus" keeps only A. An empty string gives one empty piece that fails lookup, so the result
     * is an empty list.
     */
    private static List<AdNetwork> parseAdNetworks(String adNetworkCSV) {
        List<AdNetwork> adNetworkList;
        if (adNetworkCSV == null) {
            adNetworkList = null;
        }
        else {
            adNetworkList = new ArrayList<AdNetwork>();
            String[] splitAdNetworks = adNetworkCSV.split(",");
            for (String adNetworkStr : splitAdNetworks) {
                try {
                    AdNetwork network = AdNetwork.valueOf(adNetworkStr.trim());
                    adNetworkList.add(network);
                }
                catch (IllegalArgumentException e) {
                    // invalid ad network name sent in ad_networks_free or ad_networks_paid
                    TwLog.e(ServerConfigResponse.class, "illegal adNetwork parameter sent from server config!");
                    e.printStackTrace();
                }
            }
        }
        return adNetworkList;
    }

    public SetUpsellIntentRequest.UpsellIntentType getUpsellIntentType() {
        return mUpsellIntentType;
    }

    public String getBlogUrl() {
        return mBlogUrl;
    }

    public boolean isFlightBookingEnabled() {
        return mFlightBookingEnabled;
    }

    public Set<Integer> getFlightBookingLocationBlacklist() {
        // Null until a config element is parsed; the immutable empty set covers that case.
        return mFlightBookingLocationBlacklist != null ? mFlightBookingLocationBlacklist : Collections.<Integer>emptySet();
    }

    public boolean shouldOpenHelpAsEmail() {
        return mOpenHelpAsEmail;
    }

    public Map<String, String> getAbTestEntries() {
        // Returns the live map that parsing filled, not a copy.
        return mAbTestEntries;
    }

    public Set<Integer> getChapterIdBlacklist() {
        return mChapterIdBlacklist;
    }
}
