/*
 * Wraps a Tour as a ServerSideChapter, so a tour can be listed like other chapters, taking its
 * title, image and link from the tour. The constructor with a chapter reads prices from Fact rows
 * stored for that chapter. The constructor with only a tour marks it as related and reads prices
 * straight from the tour object. The discount text is looked up once from the location's
 * DISCOUNT_PERCENT fact and then cached in mDiscountText.
 */
package com.garsavex.models;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.TwLog;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SscTourContainer extends ServerSideChapter
{
	private Tour mTour;
	/**
	 * An empty string means the discount is not resolved yet. null means it was resolved with no
	 * discount found. Any other value is the cached discount text.
	 */
	private String mDiscountText = "";
	private boolean mRelatedTour;
	private static final long serialVersionUID = 183058776843742948L;

	public SscTourContainer(ServerSideChapter ssc, Tour tour)
	{
		super(ssc);
		this.mTour = tour;
	}

	public SscTourContainer(Tour tour)
	{
		this(null, tour);
		// Only this constructor sets the flag, so only tours built this way make both price
		// getters read the Tour instead of querying facts.
		mRelatedTour = true;
	}

	public Tour getTour()
	{
		return this.mTour;
	}

	@Override
	public String getExternalImageUrl()
	{
		return getTour().getImageUrl();
	}

	@Override
	public String getTitle()
	{
		return getTour().getTitle();
	}

	public Double getRawEuroPrice()
	{
		Double price = null;

		if (this.mTour != null && this.mRelatedTour)
		{
			price = this.mTour.getPrice();
			
		} else
		{
			try
			{
				Fact priceCents = DBHelperFactory.getHelper().getFactDao().findFact(this, getLanguage(), FactType.TOUR_PRICE_SORT_EUROCENTS);

				if (priceCents != null)
				{
					// The fact holds euro cents as a long. Scaling by EUR's default fraction
					// digits (2) turns "1250" into 12.50. A non-numeric value is caught below and
					// leaves the price null.
					price = BigDecimal.valueOf(Long.parseLong(priceCents.getValue()), CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits()).doubleValue();
				}

			} catch (SQLException | NumberFormatException e)
			{
				TwLog.w(this.getClass(), "unable to get cents price fact from ssc", e);
			}
		}

		return price;
	}

	public String getDiscountText()
	{
		String discount = null;

		// don't try to resolve if already done
		if (mDiscountText != null && mDiscountText.isEmpty())
		{
			// With no location, a location id of 0 or no language, the lookup is skipped and null
			// is cached, so it is not tried again.
			if (getLocation() == null || getLocation().getLocationId() == 0 || getLanguage() == null)
			{
				mDiscountText = null;

			} else
			{
				// Cleared before the query, so a failed lookup or an empty fact value is also
				// cached as "no discount".
				mDiscountText = null;

				try
				{
					Fact factDiscount = DBHelperFactory.getHelper().getFactDao().findFact(getLocation(), getLanguage(), FactType.DISCOUNT_PERCENT);
					discount = factDiscount != null ? factDiscount.getValue() : null;

					if (discount != null && !discount.isEmpty())
					{
						mDiscountText = discount;
					}

				} catch (SQLException e)
				{
					TwLog.w(this.getClass(), "Unable to get discount fact for location " + getTitle() + ".", e);
				}

				discount = mDiscountText;
			}

		} else
		{
			discount = mDiscountText;
		}

		return discount;
	}

	public String getFormattedEuroPrice()
	{
		String price = null;

		if (this.mTour != null && this.mRelatedTour)
		{
			price = this.mTour.getPriceFormatted();
		} else
		{
			try
			{
				Fact formattedPrice = DBHelperFactory.getHelper().getFactDao().findFact(this, getLanguage(), FactType.RATES);
				price = formattedPrice != null ? formattedPrice.getValue() : null;
			} catch (SQLException | NumberFormatException e)
			{
				TwLog.w(this.getClass(), "unable to get formatted price fact from ssc", e);
			}
		}

		return price;
	}

	public String getExternalUrl()
	{
		return getTour().getUrl();
	}

	public boolean isRelatedTour()
	{
		return this.mRelatedTour;
	}
}
