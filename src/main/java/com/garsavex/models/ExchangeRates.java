/*
 * ORMLite-mapped row of the ExchangeRates table that stores one float rate for a pair of currency
 * strings. The pair (currency_from, currency_to) is one combined unique constraint, so each
 * ordered pair has at most one row.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ExchangeRates")
public class ExchangeRates implements Serializable {

    public static final String COLUMN_CURRENCY_FROM = "currency_from";
    public static final String COLUMN_CURRENCY_TO   = "currency_to";
    public static final String COLUMN_EXCHANGE_RATE = "exchange_rate";

    private static final long serialVersionUID = -5546676359843828844L;

    @DatabaseField(columnName = COLUMN_CURRENCY_FROM, canBeNull = false, uniqueCombo = true)
    private String mCurrencyFrom;

    @DatabaseField(columnName = COLUMN_CURRENCY_TO, canBeNull = false, uniqueCombo = true)
    private String mCurrencyTo;

    /**
     * Primitive float, so an unset rate is stored as 0 rather than as null.
     */
    @DatabaseField(columnName = COLUMN_EXCHANGE_RATE)
    private float  mExchangeRate;

    /**
     * ORMLite creates objects through this public no-argument constructor before filling their
     * fields from a row.
     */
    public ExchangeRates() {}

    public String getCurrencyFrom() {return mCurrencyFrom;}

    public void setCurrencyFrom(final String mCurrencyFrom) {this.mCurrencyFrom = mCurrencyFrom;}

    public String getCurrencyTo() {return mCurrencyTo;}

    public void setCurrencyTo(final String mCurrencyTo) {this.mCurrencyTo = mCurrencyTo;}

    public float getExchangeRate() {return mExchangeRate;}

    public void setExchangeRate(final float mExchangeRate) {this.mExchangeRate = mExchangeRate;}
}
