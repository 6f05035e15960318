/*
 * Declares currency conversions that accept either ISO 4217 codes or Currency objects, each with
 * an optional rounding mode. Every method declares the unchecked UnsupportedOperationException,
 * which implementations throw when a needed exchange rate is not available.
 */
package com.garsavex.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

/**
 * The basic operations of this currency converter are from EUR to target currencies and from source
 * currencies to EUR. The rest of these operations are just syntactic sugar.
 */
public interface CurrencyConverter
{
    /**
     * The pivot currency: conversions between two other currencies pass through it.
     */
    Currency CURRENCY_EUR = Currency.getInstance("EUR");
    /**
     * Banker's rounding sends a tie to the even neighbour, so at two digits 2.345 becomes 2.34 and
     * 2.355 becomes 2.36.
     */
    RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_EVEN;

    BigDecimal convert(String sourceCurrency, String targetCurrency, double amount) throws UnsupportedOperationException;

    BigDecimal convert(String sourceCurrency, String targetCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double amount) throws UnsupportedOperationException;

    BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal fromEuro(String targetCurrencyCode, double amount) throws UnsupportedOperationException;

    BigDecimal fromEuro(String targetCurrencyCode, double amount, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal fromEuro(Currency targetCurrency, double amount) throws UnsupportedOperationException;

    BigDecimal fromEuro(Currency targetCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal toEuro(String sourceCurrencyCode, double amount) throws UnsupportedOperationException;

    BigDecimal toEuro(String sourceCurrencyCode, double amount, RoundingMode roundingMode) throws UnsupportedOperationException;

    BigDecimal toEuro(Currency sourceCurrency, double amount) throws UnsupportedOperationException;

    BigDecimal toEuro(Currency sourceCurrency, double amount, RoundingMode roundingMode) throws UnsupportedOperationException;
}
