/*
 * Parses a string of euro exchange rates and stores one EUR-to-currency row per entry through the
 * ORMLite DAO, inside a transaction when the helper supports one. Entries are split on ";" and
 * each is "CODE:rate", so "USD:1.08;GBP:0.85" creates two rows.
 */
package com.garsavex.helpers;

import com.j256.ormlite.dao.Dao;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.models.ExchangeRates;

import java.util.concurrent.Callable;

public class ExchangeRatesManager
{

	public static ExchangeRatesManager getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	/**
	 * JVM class initialisation runs once, on the first getInstance call, so every caller gets the
	 * same instance.
	 */
	private static final class LazyHolder
	{
		private static final ExchangeRatesManager INSTANCE = new ExchangeRatesManager();
	}

	public void parseAndStoreEuroExchangeRates( final String exchangeRatesFromEuroCSV ) throws Exception
	{
		DatabaseHelper helper = DBHelperFactory.getHelper();
		final Dao< ExchangeRates, Void > dao = helper.getExchangeRatesDao();

		helper.doInTransactionIfSupported( new Callable< Object >()
		{
			@Override
			public Object call() throws Exception
			{
				String[] exchangeRatesCSVArray = exchangeRatesFromEuroCSV.split( ";" );

				for( String exchangeRateCSV : exchangeRatesCSVArray )
				{
					// Empty segments, such as the middle one in "USD:1.08;;GBP:0.85", are skipped.
					if( exchangeRateCSV.length() == 0 )
					{
						continue;
					}

					String[] tokenizedExchangeRatesCSV = exchangeRateCSV.split( ":" );
					if( tokenizedExchangeRatesCSV.length != 2 )
					{
						// getClass() here is the anonymous Callable's class. Parsing stops at the
						// first malformed entry, after rows for earlier entries have already been
						// passed to dao.create.
						TwLog.e( getClass(), "Importing exchange rates - inconsistent state: " + exchangeRatesFromEuroCSV +
									 " specifically: " + exchangeRateCSV );

						return null;
					}

					ExchangeRates exchangeRate = new ExchangeRates();
					exchangeRate.setCurrencyFrom( "EUR" );
					exchangeRate.setCurrencyTo( tokenizedExchangeRatesCSV[0] );
					// A rate Float.parseFloat cannot read throws NumberFormatException out of
					// call.
					exchangeRate.setExchangeRate( Float.parseFloat( tokenizedExchangeRatesCSV[1] ) );

					dao.create( exchangeRate );
				}
				return null;
			}
		} );
	}
}
