/*
 * Builds the AdMob request and picks the ad unit identifier for each ad placement. areAdsEnabled
 * gates ads on the dfp_account string resource. getAdUnit sends native ad types to a lookup in
 * string-array resources keyed by the "bannerVsNativeAds" A/B variant. Other types get a path
 * built from the account, app language, product, paying flag, form factor, type, placement and
 * screen orientation. Request extras carry the current guide's id and name, plus a test flag read
 * from user preferences.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;

import java.util.HashMap;
import java.util.Map;

public class AdsHelper {

    private static final String GUIDE_ACCESS_MODEL_POSTFIX_STANDARD = "_Guide_Access_Model_AB_Standard";
    private static final String GUIDE_ACCESS_MODEL_POSTFIX_REAL_FREEMIUM = "_Guide_Access_Model_AB_Real_Freemium";
    private static final String GUIDE_ACCESS_MODEL_POSTFIX_HYBRID = "_Guide_Access_Model_AB_Hybrid";
    private static final String BANNER_VS_NATIVE_ADS_POSTFIX_A = "_Banner_Vs_Native_Ads_A";

    /**
     * Ads count as enabled only when the dfp_account resource has at least one character; the same
     * string is the first path segment in getDfpAdUnit.
     */
    public static boolean areAdsEnabled(Context context) {
        String dfpAccount = context.getString(R.string.dfp_account);
        return dfpAccount.length() > 0;
    }


    /**
     * A null guide adds no guide extras, so the request can carry only the test flag or no extras
     * at all; both go to AdMob through AdMobExtras.
     */
    public static AdRequest getAdRequestWithAdditionalParams(Guide guide) {
        Bundle extras = new Bundle();

        if (guide != null) {
            extras.putString("guide_id", String.valueOf(guide.getLocationId()));
            extras.putString("guide_name", String.valueOf(guide.getName()));
            TwLog.i(AdsHelper.class, "guide_id:" + String.valueOf(guide.getLocationId()));
        }

        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        if (prefs.shouldShowTestAds()) {
            extras.putString("test_ads", "1");
            TwLog.i(AdsHelper.class, "test_ads=1 added to ad request: ");
        }

        AdMobExtras addMobExtras = new AdMobExtras(extras);
        return new AdRequest.Builder().addNetworkExtras(addMobExtras).build();
    }

    public static String getAdUnit(Context context, Placement placement, AdType type, boolean isPaying) {

        if (type.isNativeAd()) {
            return getNativeAdUnitId(type, placement, context, isPaying);
        } else {
            return getDfpAdUnit(context, placement, type, isPaying);
        }
    }


    private static String getDfpAdUnit(Context context, Placement placement, AdType type, boolean isPaying) {
        // Banners always use the phone form factor whatever the device is; every other DFP type
        // uses the device's own form factor.
        FormFactor formFactor = (type == AdType.BANNER) ? FormFactor.PHONE : DeviceInfo.getFormFactor();
        // Segments are joined in a fixed order: a free user ("F") in portrait with language key en
        // gets "/account/EN_product_F_FormFactor_type_placement_Portrait", and banners append the
        // A/B postfix after the orientation.
        return "/" + context.getString(R.string.dfp_account) +
                "/" +
                LanguageManager.getInstance().getAppLanguage().getKey().toUpperCase() +
                "_" +
                context.getString(R.string.ad_unit_product) +
                "_" +
                (isPaying ? "P" : "F") +
                "_" +
                formFactor.toTitleCase() +
                "_" +
                type +
                "_" +
                placement +
                "_" +
                getOrientationString(context) +
                (type == AdType.BANNER ? getBannerVsNativeAdsPostfix() : "");
    }


    private static String getNativeAdUnitId(AdType type, Placement placement, Context context, boolean isPaying) {
        String[] adUnitIds = context.getResources().getStringArray(type == AdType.NATIVE_BANNER ?
                R.array.native_ad_banner_unit_ids :
                R.array.native_ad_card_unit_ids);
        String variant = AbTestingConfig.get().getVariant("bannerVsNativeAds");
        Map<String, String> variantToAdUnitMap = new HashMap<>();
        // Each entry must hold a colon: tokens[0] is the key and tokens[1] the ad unit; a
        // duplicate key keeps the last entry's ad unit.
        for (String adUnitEntry: adUnitIds) {
            String[] tokens = adUnitEntry.split(":");
            variantToAdUnitMap.put(tokens[0], tokens[1]);
        }
        // Variant "A" looks up key "bannerVsNativeAds-A"; when that key is missing, the entry with
        // an empty key (one that starts with ':') is the default.
        String adUnit = variantToAdUnitMap.get("bannerVsNativeAds-" + variant);
        if (adUnit == null) {
            adUnit = variantToAdUnitMap.get("");
        }
        // With neither key present, the error is logged and sent to the crash logger, and an empty
        // ad unit is returned instead of throwing.
        if (adUnit == null) {
            String message = "Error when determining native adUnitId!";
            IllegalStateException exception = new IllegalStateException("No native ads configured for this app!");
            TwLog.i(AdsHelper.class, message, exception);
            CrashLogger.getInstance().logException(exception);
            adUnit = "";
        }
        return adUnit;
    }

    private static String getOrientationString(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait";
    }

    /**
     * Maps the "guideAccessModel" variant to one of the three postfix constants; any other variant
     * name yields an empty postfix.
     */
    private static String getGuideAccessModelAbTestPostfixString() {
        String variant = AbTestingConfig.get().getVariant("guideAccessModel");
        String postfix;
        switch (variant) {
            case "standard":
                postfix = GUIDE_ACCESS_MODEL_POSTFIX_STANDARD;
                break;
            case "realFreemium":
                postfix = GUIDE_ACCESS_MODEL_POSTFIX_REAL_FREEMIUM;
                break;
            case "hybrid":
                postfix = GUIDE_ACCESS_MODEL_POSTFIX_HYBRID;
                break;
            default:
                postfix = "";
        }
        return postfix;
    }

    private static String getBannerVsNativeAdsPostfix() {
        String variant = AbTestingConfig.get().getVariant("bannerVsNativeAds");
        // Only variant "A" adds the postfix; any other value, null included, adds nothing, since
        // "A".equals handles null.
        return "A".equals(variant) ? BANNER_VS_NATIVE_ADS_POSTFIX_A : "";
    }

}
