/*
 * Maps accommodation booking providers to display colors and logo drawables, builds booking links
 * by filling placeholder tokens in a URL template, and formats prices. The color methods resolve
 * ids through ContextCompat against the given Context, while the logo methods return raw drawable
 * ids. getFormattedBookingUrl reads the user's stored currency and check-in/check-out dates and
 * can reset stale stored dates to zero, so calling it changes stored preferences.
 * getFormattedPrice returns an empty string for a zero price or blank currency.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.AccommodationBookingProvider;

import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AccommodationBookingHelper {

    /**
     * Placeholder tokens expected in the URL template; getFormattedBookingUrl uses String.replace,
     * so every occurrence of a token is substituted.
     */
    private static final String BOOKING_URL_PARAMETER_TW_CI_DAY = "TW_CI_DAY";

    private static final String BOOKING_URL_PARAMETER_TW_CI_MONTH = "TW_CI_MONTH";

    private static final String BOOKING_URL_PARAMETER_TW_CI_YEAR = "TW_CI_YEAR";

    private static final String BOOKING_URL_PARAMETER_TW_CO_DAY = "TW_CO_DAY";

    private static final String BOOKING_URL_PARAMETER_TW_CO_MONTH = "TW_CO_MONTH";

    private static final String BOOKING_URL_PARAMETER_TW_CO_YEAR = "TW_CO_YEAR";

    private static final String BOOKING_URL_PARAMETER_TW_CURRENCY = "TW_CURRENCY";

    private static final String BOOKING_URL_PARAMETER_TW_LABEL = "TW_LABEL";

    /**
     * Throwing here blocks instantiation even through reflection, keeping the class a holder of
     * static methods.
     */
    private AccommodationBookingHelper() {
        throw new IllegalAccessError("This class should not be instantiated!");
    }

    public static int getBackgroundColor(AccommodationBookingProvider provider, Context context) {

        int colorResourceId;

        // Switching on a null enum throws NullPointerException, so provider must be non-null;
        // every provider other than BOOKING_COM gets the light grey background.
        switch (provider) {

            case BOOKING_COM: {
                colorResourceId = R.color.accommodation_booking_provider_booking_com_background;
                break;
            }

            default: {
                colorResourceId = R.color.lightest_grey;
                break;
            }
        }

        // Resolves the resource id to a packed color int, so callers receive a color value rather
        // than a resource id.
        return ContextCompat.getColor(context, colorResourceId);
    }

    public static int getAccentColor(AccommodationBookingProvider provider, Context context) {

        int colorResourceId;

        switch (provider) {

            case BOOKING_COM: {
                colorResourceId = R.color.accommodation_booking_provider_booking_com_accent;
                break;
            }

            default: {
                colorResourceId = R.color.color_accent;
                break;
            }
        }

        return ContextCompat.getColor(context, colorResourceId);
    }

    /**
     * Only BOOKING_COM has separate dark and light drawables; ARUBA and HOTELS_COMBINED use the
     * same image in both methods, and any other provider gets R.drawable.empty.
     */
    public static int getDarkLogoResId(AccommodationBookingProvider provider) {

        int resourceId;

        switch (provider) {

            case ARUBA: {
                resourceId = R.drawable.ic_accommodation_booking_provider_visit_aruba;
                break;
            }

            case BOOKING_COM: {
                resourceId = R.drawable.ic_accommodation_booking_provider_booking_com_dark;
                break;
            }

            case HOTELS_COMBINED: {
                resourceId = R.drawable.ic_accommodation_booking_provider_hotels_combined;
                break;
            }

            default: {
                resourceId = R.drawable.empty;
                break;
            }
        }

        return resourceId;
    }

    public static int getLightLogoResId(AccommodationBookingProvider provider) {

        int resourceId;

        switch (provider) {

            case ARUBA: {
                resourceId = R.drawable.ic_accommodation_booking_provider_visit_aruba;
                break;
            }

            case BOOKING_COM: {
                resourceId = R.drawable.ic_accommodation_booking_provider_booking_com_light;
                break;
            }

            case HOTELS_COMBINED: {
                resourceId = R.drawable.ic_accommodation_booking_provider_hotels_combined;
                break;
            }

            default: {
                resourceId = R.drawable.empty;
                break;
            }
        }

        return resourceId;
    }

    /**
     * url must be non-null. A null guideName skips label substitution and leaves TW_LABEL in the
     * result. For example, guide "rome" found with isValue true and AB variant "b" gives
     * "ROME_FULL" + postfix + "_GUIDE_ACCESS_MODEL_AB_B".
     */
    public static String getFormattedBookingUrl(
            String url, String guideName, int guideId, Context context) {

        if (url == null) {
            throw new IllegalArgumentException("URL must not be null!");
        }

        if (guideName != null) {

            GuideDataModel guideModel =
                    GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);

            // If no guide matches guideId, the label gets neither _FULL nor _PREVIEW.
            if (guideModel != null) {
                guideName += guideModel.isValue() ? "_FULL" : "_PREVIEW";
            }

            guideName += context.getString(R.string.accommodation_booking_source_postfix);

            String abTestingConfigVariant = AbTestingConfig.get().getVariant("guideAccessModel");

            if (!abTestingConfigVariant.isEmpty()) {
                guideName += "_guide_access_model_ab_" + abTestingConfigVariant;
            }

            // A fixed locale keeps upper-casing independent of the device locale, such as the
            // Turkish dotted and dotless i.
            Locale locale = Locale.US;

            url = url.replace(BOOKING_URL_PARAMETER_TW_LABEL, guideName.toUpperCase(locale));
        }

        String currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();

        // With no preferred currency, the TW_CURRENCY token stays in the URL.
        if (currencyCode != null) {
            url = url.replace(BOOKING_URL_PARAMETER_TW_CURRENCY, currencyCode);
        }

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        long currentTimeMillis = System.currentTimeMillis();

        long checkInTimeInMillis = userSharedPreferences.getPreferredAccommodationBookingCheckInDate();

        // Zero means no stored date, so check-in defaults to now.
        if (checkInTimeInMillis == 0) {
            checkInTimeInMillis = currentTimeMillis;
        }

        // Compares whole days since the epoch, truncated at UTC midnights. A check-in stored
        // yesterday counts as past and is replaced with now, and the stored value is cleared. An
        // earlier time on the same day is kept.
        if (TimeUnit.DAYS.convert(checkInTimeInMillis, TimeUnit.MILLISECONDS) <
                TimeUnit.DAYS.convert(currentTimeMillis, TimeUnit.MILLISECONDS)) {

            checkInTimeInMillis = currentTimeMillis;

            userSharedPreferences.setPreferredAccommodationBookingCheckInDate(0);
        }

        long checkOutTimeInMillis = userSharedPreferences.getPreferredAccommodationBookingCheckOutDate();

        // Default stay is one night: check-in plus 86,400,000 ms.
        if (checkOutTimeInMillis == 0) {
            checkOutTimeInMillis = checkInTimeInMillis + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        }

        // A check-out on the same day as check-in passes this check; only an earlier day triggers
        // the reset. This also catches a stored check-out that falls before a check-in just moved
        // to today.
        if (TimeUnit.DAYS.convert(checkOutTimeInMillis, TimeUnit.MILLISECONDS) <
                TimeUnit.DAYS.convert(checkInTimeInMillis, TimeUnit.MILLISECONDS)) {

            checkOutTimeInMillis = checkInTimeInMillis + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

            userSharedPreferences.setPreferredAccommodationBookingCheckOutDate(0);
        }

        // The Calendar uses the device time zone, so the day fields below are local dates, while
        // the comparisons above use UTC day counts.
        final Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTime(new Date(checkInTimeInMillis));

        url = url.replace(BOOKING_URL_PARAMETER_TW_CI_DAY,
                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        // Calendar.MONTH is zero-based, so March (2) is written as "3". Days and months are not
        // zero-padded.
        url = url.replace(BOOKING_URL_PARAMETER_TW_CI_MONTH,
                String.valueOf(calendar.get(Calendar.MONTH) + 1));

        url = url.replace(BOOKING_URL_PARAMETER_TW_CI_YEAR,
                String.valueOf(calendar.get(Calendar.YEAR)));

        calendar.setTime(new Date(checkOutTimeInMillis));

        url = url.replace(BOOKING_URL_PARAMETER_TW_CO_DAY,
                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

        url = url.replace(BOOKING_URL_PARAMETER_TW_CO_MONTH,
                String.valueOf(calendar.get(Calendar.MONTH) + 1));

        url = url.replace(BOOKING_URL_PARAMETER_TW_CO_YEAR,
                String.valueOf(calendar.get(Calendar.YEAR)));

        return url;
    }

    /**
     * A zero price or blank currency yields an empty string. EUR uses local euro formatting with
     * styleDecimals. Other currencies round up with CEILING, and styleDecimals is ignored for
     * them.
     */
    public static String getFormattedPrice(double priceEur, String currencyCode, Context context,
                                           boolean styleDecimals) {

        if (priceEur == 0 || currencyCode == null || currencyCode.trim().isEmpty()) {
            return "";
        }

        if (currencyCode.equals(CurrencyConverter.CURRENCY_EUR.getCurrencyCode())) {
            return PriceDecorationHelper.formatEuroPriceAsLocal(priceEur, context, styleDecimals);
        }

        return PriceDecorationHelper.formatPrice(priceEur, currencyCode, RoundingMode.CEILING, true);
    }
}
