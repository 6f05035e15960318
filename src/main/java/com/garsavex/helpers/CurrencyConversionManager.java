/*
 * Implements CurrencyConverter as a singleton that converts every amount through EUR, reading
 * rates from the ExchangeRates table with ORMLite. Only rows from EUR to another currency are
 * queried; a rate into EUR is the reciprocal of the stored EUR rate. Each result is rounded to the
 * target currency's default fraction digits. A missing rate or a database error surfaces as
 * UnsupportedOperationException. String overloads go through Currency.getInstance, which rejects
 * unknown codes with IllegalArgumentException.
 */
package com.garsavex.helpers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.ExchangeRates;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class CurrencyConversionManager implements CurrencyConverter
{
    private CurrencyConversionManager()
    {
    }

    public static CurrencyConverter getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * @see CurrencyConverter#convert(Currency sourceCurrency, Currency targetCurrency, double amount, RoundingMode roundingMode)
     */
    @Override
    public BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException
    {
        // The EUR intermediate is already rounded to two decimals before the second step, so
        // rounding happens twice. For example, 1.005 EUR to EUR gives 1.00 under HALF_EVEN: both
        // rates are 1, so only the scaling acts.
        BigDecimal eurIntermediate = toEuro(sourceCurrency, amount, roundingMode);
        return fromEuro(targetCurrency, eurIntermediate.doubleValue(), roundingMode);
    }

    /**
     * @see CurrencyConverter#convert(Currency sourceCurrency, Currency targetCurrency, double amount)
     */
    @Override
    public BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double amount) throws UnsupportedOperationException
    {
        return convert(sourceCurrency, targetCurrency, amount, DEFAULT_ROUNDING_MODE);
    }

    /**
     * @see CurrencyConverter#fromEuro(Currency targetCurrency, double amount, RoundingMode roundingMode)
     */
    @Override
    public BigDecimal fromEuro(Currency targetCurrency, double amount, RoundingMode roundingMode)
    {
        final double rate = getExchangeRateFromEuro(targetCurrency);
        double rawConverted = amount * rate;
        // BigDecimal.valueOf uses the double's shortest decimal string before scaling. With a rate
        // of 130.456, 10 EUR gives about 1304.56, which scales to 1305 for a currency with no
        // fraction digits.
        return BigDecimal.valueOf(rawConverted).setScale(targetCurrency.getDefaultFractionDigits(), roundingMode);
    }

    /**
     * @see CurrencyConverter#toEuro(Currency sourceCurrency, double amount, RoundingMode roundingMode)
     */
    @Override
    public BigDecimal toEuro(Currency sourceCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException
    {
        final double rate = getExchangeRateToEuro(sourceCurrency);
        double rawConverted = amount * rate;

        // The EUR result is always scaled to EUR's fraction digits, whatever the source currency
        // uses.
        return BigDecimal.valueOf(rawConverted).setScale(CURRENCY_EUR.getDefaultFractionDigits(), roundingMode);
    }

    /**
     * @see CurrencyConverter#convert(String sourceCurrency, String targetCurrency, double amount)
     */
    @Override
    public BigDecimal convert(String sourceCurrency, String targetCurrency, double amount) throws UnsupportedOperationException
    {
        return convert(sourceCurrency, targetCurrency, amount, DEFAULT_ROUNDING_MODE);
    }

    /**
     * @see CurrencyConverter#convert(String sourceCurrency, String targetCurrency, double amount, RoundingMode roundingMode)
     */
    @Override
    public BigDecimal convert(String sourceCurrency, String targetCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException
    {
        // Both codes are resolved before any rate is read, so an invalid code fails without
        // touching the database.
        return convert(Currency.getInstance(sourceCurrency), Currency.getInstance(targetCurrency), amount, roundingMode);
    }

    /**
     * @see CurrencyConverter#fromEuro(Currency targetCurrency, double amount)
     */
    @Override
    public BigDecimal fromEuro(Currency targetCurrency, double amount) throws UnsupportedOperationException
    {
        return fromEuro(targetCurrency, amount, DEFAULT_ROUNDING_MODE);
    }

    /**
     * @see CurrencyConverter#fromEuro(String targetCurrency, double amount)
     */
    @Override
    public BigDecimal fromEuro(String targetCurrency, double amount) throws UnsupportedOperationException
    {
        return fromEuro(targetCurrency, amount, DEFAULT_ROUNDING_MODE);
    }

    /**
     * @see CurrencyConverter#fromEuro(String targetCurrency, double amount, RoundingMode roundingMode)
     */
    @Override
    public BigDecimal fromEuro(String targetCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException
    {
        return fromEuro(Currency.getInstance(targetCurrency), amount, roundingMode);
    }

    /**
     * @see CurrencyConverter#toEuro(Currency sourceCurrency, double amount)
     */
    @Override
    public BigDecimal toEuro(Currency sourceCurrency, double amount) throws UnsupportedOperationException
    {
        return toEuro(sourceCurrency, amount, DEFAULT_ROUNDING_MODE);
    }

    /**
     * @see CurrencyConverter#toEuro(String sourceCurrency, double amount)
     */
    @Override
    public BigDecimal toEuro(String sourceCurrency, double amount) throws UnsupportedOperationException
    {
        return toEuro(sourceCurrency, amount, DEFAULT_ROUNDING_MODE);
    }

    /**
     * @see CurrencyConverter#toEuro(String sourceCurrency, double amount, RoundingMode roundingMode)
     */
    @Override
    public BigDecimal toEuro(String sourceCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException
    {
        return toEuro(Currency.getInstance(sourceCurrency), amount, roundingMode);
    }

    private double getExchangeRateFromEuro(Currency targetCurrency) throws UnsupportedOperationException
    {
        // EUR to EUR needs no row and returns 1 without a query.
        if (!CURRENCY_EUR.equals(targetCurrency))
        {
            try
            {
                Dao<ExchangeRates, Void> dao = DBHelperFactory.getHelper().getExchangeRatesDao();
                QueryBuilder<ExchangeRates, Void> qb = dao.queryBuilder();

                // The target code is upper-cased with Locale.US so that a device locale with
                // special casing rules cannot change the code used in the query.
                qb.where()
                  .eq("currency_from", CURRENCY_EUR.getCurrencyCode())
                  .and()
                  .eq("currency_to", targetCurrency.getCurrencyCode().toUpperCase(Locale.US));

                List<ExchangeRates> result = qb.query();

                if (!result.isEmpty())
                {
                    // If several rows match, the first one returned by the query is used.
                    return result.get(0).getExchangeRate();
                }
            }
            catch (SQLException e)
            {
                // The SQL error is only logged; control then falls through to the same exception
                // that is thrown when no row matches.
                e.printStackTrace();
                TwLog.e(ExchangeRates.class, "Exchange rate for currency: " + targetCurrency + " was not found!");
            }

            throw new UnsupportedOperationException("Can't find exchange rate from CURRENCY_EUR to " + targetCurrency);
        }
        else
        {
            return 1;
        }
    }

    private double getExchangeRateToEuro(Currency sourceCurrency) throws UnsupportedOperationException
    {
        double rate = 1;

        if (!CURRENCY_EUR.equals(sourceCurrency))
        {
            final double fromRate = getExchangeRateFromEuro(sourceCurrency);
            // The stored EUR rate is inverted, so a stored EUR-to-USD rate of 1.25 gives 0.8 for
            // USD to EUR.
            rate = 1 / fromRate;
        }

        return rate;
    }

    private static final class LazyHolder
    {
        /**
         * Created once, on the first getInstance call, by JVM class initialisation.
         */
        private static final CurrencyConversionManager INSTANCE = new CurrencyConversionManager();
    }
}
