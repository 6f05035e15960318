/*
 * Turns raw model values into what the UI shows: star and price-level strings, duration texts,
 * publisher logo resource ids, colour overlay views and a distance formatter. Text methods read
 * strings from the Resources passed in. Values that fail validation or parsing become an empty
 * string rather than an exception. getFactTextValue routes each fact type to the matching text
 * method, so a new fact type that needs formatting is added in its switch.
 */
package com.garsavex.helpers;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.Fact;
import com.garsavex.models.Publisher;
import com.garsavex.view.filtering.FilterValuesValidator;

import java.util.List;
import java.util.Locale;

public class DecorationHelper {

    /**
     * Indexed by price level minus one, so levels 1 to 3 map to the three entries in order.
     */
    private static final int[] TEXTS_PRICE_LEVEL = new int[] {
            R.string.pricelevel1,
            R.string.pricelevel2,
            R.string.pricelevel3
    };

    public static String getStarRating(Resources res, String value) {
        String result;
        if (FilterValuesValidator.isStarRatingValue(value)) {
            // Example: "3" gives three black stars followed by two white ones, five symbols in
            // all. A number of 5 or more gets only black stars.
            int number = Integer.parseInt(value);
            result = StringUtils.repeat(res.getString(R.string.unicode_star_black), number);

            if(number < 5) {
                result += StringUtils.repeat(res.getString(R.string.unicode_star_white), 5 - number);
            }
        } else {
            result = "";
        }
        return result;
    }

    public static String getPriceLevel(Resources res, String level)
    {
        String result;
        if (FilterValuesValidator.isPriceLevel(level))
        {
            result = res.getString(TEXTS_PRICE_LEVEL[Integer.valueOf(level) - 1]);
        }
        else
        {
            result = "";
        }
        return result;
    }

    public static String getFactTextValue(Resources res, Fact fact) {
        String value = fact.getValue();

        // Only these three types are rewritten; any other type returns the raw value unchanged.
        // Durations here use full unit names.
        switch (fact.getTypeEnum()) {
            case CLASSIFICATION:
                value = getStarRating(res, value);
                break;

            case PRICE_LEVEL:
                value = getPriceLevel(res, value);
                break;

            case TOUR_DURATION_SORT:
                value = getDurationText(res, value, false);
                break;

            default:
                // do nothing
        }

        return value;
    }

    public static int getPublisherDefaultLogoResId(Publisher publisher) {
        int logoResId;

        switch (publisher) {
            case MARCO_POLO:
                logoResId = R.drawable.ic_publisher_marco_polo;
                break;

            case FODORS_TRAVEL:
                logoResId = R.drawable.ic_publisher_fodors_travel_white;
                break;

            case GARSAVEX:
                logoResId = R.drawable.ic_publisher_garsavex_dark;
                break;

            case WIKIPEDIA_ADAPTED:
                logoResId = R.drawable.ic_publisher_wikipedia_adapted;
                break;

            default:
                // dummy default/fallback logo
                logoResId = android.R.color.transparent;
                break;
        }

        return logoResId;
    }

    public static int getPublisherPoiDetailLogoResId(Publisher publisher) {
        int logoResId;

        switch (publisher) {
            // Only this publisher has a separate detail-screen variant; every other publisher
            // reuses its default logo.
            case FODORS_TRAVEL:
                logoResId = R.drawable.ic_publisher_fodors_travel_orange;
                break;

            default:
                logoResId = getPublisherDefaultLogoResId(publisher);
                break;
        }

        return logoResId;
    }

    public static String getDurationText(Resources res, String secondsString, boolean useShortUnit)
    {
        String durationText;

        int seconds;

        try
        {
            // Any string that is not a whole number, null included, lands in the catch and yields
            // an empty string.
            seconds = Integer.valueOf(secondsString);
        }
        catch (NumberFormatException e)
        {
            TwLog.w(DecorationHelper.class, "Invalid seconds value: " + secondsString);
            durationText = "";
            return durationText;
        }

        // Texts built from strings always spell out durations under a minute in seconds.
        return getDurationText(res, seconds, useShortUnit, true);
    }

    public static String getDurationText(Resources res, long duration, boolean useShortUnit, boolean spellOutDurationUnder1Min)
    {
        // Zero or negative durations are treated as one second, so the text is never "0 seconds".
        long seconds = duration > 0 ? duration : 1;
        // Each unit comes from truncating division, and the largest non-zero unit wins, with no
        // rounding. For example, 5400 seconds is 90 minutes and then 1 hour, so the text is "1
        // hour", not 1.5 hours. A month counts as 30 days, so 45 days gives "1 month".
        long minutes = seconds / 60;
        String durationText;

        if (minutes == 0) // less than 1 minute
        {
            if (spellOutDurationUnder1Min)
            {
                // Singular or plural is chosen only for full unit names; short units use one
                // string for every count.
                durationText = String.format("%d %s", seconds,
                                            res.getString(useShortUnit ? R.string.seconds_short : seconds == 1 ? R.string.second : R.string.seconds));
            }
            else
            {
                durationText = res.getString(R.string.less_than_a_minute);
            }
        }
        else
        {
            long hours = minutes / 60;
            if (hours == 0) // less than one hour
            {
                durationText = String.format("%d %s", minutes,
                                             res.getString(useShortUnit ? R.string.minutes_short : minutes == 1 ? R.string.minute : R.string.minutes));
            }
            else
            {
                long days = hours / 24;
                if (days == 0) // less than one day
                {
                    durationText = String.format("%d %s", hours,
                                                 res.getString(useShortUnit ? R.string.hours_short : hours == 1 ? R.string.hour : R.string.hours));
                }
                else
                {
                    long months = days / 30;
                    if (months == 0) // less than one month
                    {
                        durationText = String.format("%d %s", days,
                                                     res.getString(useShortUnit ? R.string.days_short : days == 1 ? R.string.day : R.string.days));
                    }
                    else
                    {
                        durationText = String.format("%d %s", months,
                                                     res.getString(useShortUnit ? R.string.months_short : months == 1 ? R.string.month : R.string.months));
                    }
                }
            }
        }

        return durationText;
    }

    public static void decoratePoiListColorOverlayLayout(ViewGroup colorOverlayContainer, List<Integer> overlayColors)
    {
        decoratePoiColorOverlayLayout(colorOverlayContainer, overlayColors, R.layout.poi_list_color_overlay_item);
    }

    public static void decoratePoiDetailColorOverlayLayout(ViewGroup colorOverlayContainer, List<Integer> overlayColors)
    {
        decoratePoiColorOverlayLayout(colorOverlayContainer, overlayColors, R.layout.poi_detail_color_overlay_item);
    }

    private static void decoratePoiColorOverlayLayout(ViewGroup colorOverlayContainer, List<Integer> overlayColors, int layoutResId)
    {
        // Clearing first lets the same container be decorated again, for example in a reused row,
        // without stacking old overlays.
        colorOverlayContainer.removeAllViews();
        colorOverlayContainer.setVisibility(overlayColors.isEmpty() ? View.GONE : View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(colorOverlayContainer.getContext());

        for (Integer color : overlayColors)
        {
            // Inflating with attachToRoot false applies the container's layout parameters but
            // leaves the adding to the explicit addView below.
            ImageView colorOverlay = (ImageView) inflater.inflate(layoutResId, colorOverlayContainer, false);
            colorOverlay.setColorFilter(color);
            // The colour's alpha channel becomes the view's alpha, so an alpha byte of 0x80 gives
            // 128/255, about 0.5.
            colorOverlay.setAlpha(Color.alpha(color)/255f);

            colorOverlayContainer.addView(colorOverlay);
        }
    }

    public static DistanceFormatter getDefaultDistanceFormatter()
    {
        // The metric preference selects Locale.UK, otherwise Locale.US, and the formatter is the
        // default one for that locale.
        return DistanceFormatter.getDefaultForLocale(DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem() ? Locale.UK : Locale.US);
    }
}
