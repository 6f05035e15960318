/*
 * Formats prices as currency strings for display. formatEuroPriceAsLocal converts a euro amount
 * into the user's preferred currency, rounds it up to whole units and formats it with the default
 * locale. formatPrice formats an amount that is already in a given currency, using the app
 * language's locale and the caller's rounding mode. Both methods take the symbol from the currency
 * table below rather than the formatter's default, and show at most two fraction digits.
 */
package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;

public class PriceDecorationHelper {
    /**
     * Constant names double as currency codes: they are matched against stored preference codes
     * and passed to Currency.getInstance, so each name must be a valid code that the Currency
     * class knows.
     */
    private enum AvailableCurrency {
        EUR("€"),
        USD("US$"),
        GBP("£"),
        CHF("CHF"),
        AUD("A$"),
        CAD("C$");

        private String mSymbol;

        AvailableCurrency(String symbol) {
            this.mSymbol = symbol;
        }

        public String getSymbol() {
            return mSymbol;
        }
    }

    /**
     * Null input gives null, and exactly zero gives the localized "free" string, so context is
     * only read in that case. Any other value, negative ones included, is converted and formatted.
     */
    public static String formatEuroPriceAsLocal(final Double valueAsEuroDouble, Context context, boolean withDecimals) {
        if (valueAsEuroDouble == null) {
            return null;
        }
        if (valueAsEuroDouble != 0) {
            String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
            // USD is used when the preferred code matches no constant, and also when it is null,
            // because equals(null) is false.
            AvailableCurrency targetCurrency = AvailableCurrency.USD;
            for (AvailableCurrency currency : AvailableCurrency.values()) { //check if currency is supported
                if (currency.name().equals(preferredCurrencyCode)) {
                    targetCurrency = currency;
                    break;
                }
            }

            BigDecimal roundedFormattedPriceBigDecimal;
            try {
                roundedFormattedPriceBigDecimal = CurrencyConversionManager.getInstance().fromEuro(targetCurrency.name(),
                        valueAsEuroDouble, RoundingMode.CEILING);
            } catch (UnsupportedOperationException e) {
                // conversion to target currency is not supported, so we display EUR
                TwLog.e(PriceDecorationHelper.class, "Can't convert from EUR to: " + targetCurrency);
                // When conversion fails, the amount stays in euros and EUR becomes the display
                // currency, so the number and symbol still agree.
                roundedFormattedPriceBigDecimal = new BigDecimal(valueAsEuroDouble);
                targetCurrency = AvailableCurrency.EUR;
            }

            // Ceiling to scale 0 drops every fraction, so 12.01 becomes 13 and -12.9 becomes -12;
            // the formatter then never has real cents to show.
            double roundedFormattedPrice = roundedFormattedPriceBigDecimal.setScale(0, RoundingMode.CEILING).doubleValue();
            // This uses the default locale's currency format, unlike formatPrice, which uses the
            // app language's locale.
            DecimalFormat priceFormater = (DecimalFormat) NumberFormat.getCurrencyInstance();
            priceFormater.setCurrency(Currency.getInstance(targetCurrency.name()));

            // display the currency's own symbol instead of the formatter's default
            DecimalFormatSymbols symbols = priceFormater.getDecimalFormatSymbols();
            symbols.setCurrencySymbol(targetCurrency.getSymbol());
            priceFormater.setDecimalFormatSymbols(symbols);

            //max 2 decimals after complete round
            priceFormater.setMaximumFractionDigits(2);
            // withDecimals only pads zeros here: 13 prints as "13.00" when it is true and as "13"
            // when it is false.
            priceFormater.setMinimumFractionDigits(withDecimals ? 2 : 0);

            return priceFormater.format(roundedFormattedPrice);

        } else {
            return context.getString(R.string.guided_tour_price_level_free);
        }
    }

    /**
     * An unknown or null currency code leaves availableCurrency null, so the code string itself
     * becomes the symbol. The formatter's currency is not changed, only its symbol.
     */
    public static String formatPrice(Double price, String currencyCode, RoundingMode roundingMode, boolean withDecimals) {
        // use the symbol of a known currency, otherwise the currency code itself
        AvailableCurrency availableCurrency = null;
        for (AvailableCurrency currency: AvailableCurrency.values()){
            if (currency.name().equals(currencyCode)){
                availableCurrency = currency;
                break;
            }
        }

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(LanguageManager.getInstance().getAppLanguage().getLocale());

        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setCurrencySymbol(availableCurrency != null ? availableCurrency.getSymbol() : currencyCode);
        formatter.setDecimalFormatSymbols(symbols);

        // Rounding applies at the second fraction digit: with CEILING, 12.341 formats as 12.35.
        // Without withDecimals, 12.3 prints as "12.3" and 12.0 prints as "12".
        formatter.setRoundingMode(roundingMode);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(withDecimals ? 2 : 0);

        return formatter.format(price);
    }
}
