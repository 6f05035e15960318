/*
 * Represents a purchasable package offer holding product texts, store identifiers, price data and
 * a package kind, and exposes them to billing code through PurchasableItem. Several getters derive
 * their result instead of returning a stored value. getFormattedPrice builds a price string when
 * none was set, getType falls back to STANDARD, and getPurchaseType is computed from the type.
 * getBaseInAppId strips the pattern inherited from PurchasableItem out of the in-app id.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.PriceDecorationHelper;

import java.io.Serializable;
import java.math.RoundingMode;

public class PackageDeal implements Serializable, PurchasableItem
{
	private static final long	serialVersionUID	= -7350419363226372970L;

	private MobilePurchaseType	mPurchaseType;

	private Language mLanguage;

	private int					mContentPartnerProductId;
	
	private long				mCoverMediaId;
	
	private String				mCoverMediaAuthor;

	private String				mProductTitle;
	
	private String				mProductSubtitle;

	private String				mDiscountText;

	private String				mInAppId;

	private String				mMarketProductCode;

	private String				mFormattedPrice;

	private String				mProductDescription;

	/**
	 * A price of 0 counts as no price in getFormattedPrice.
	 */
	private double				mPrice;

	private String				mCurrency;

	private String				mCommonName;

	private PackageType			mType;
	
	private int					mCouponId;
	
	private String mProductButtonTitle;
	
	private int mUsesPerClient;
	
	/**
	 * Uses Object.clone, which copies fields shallowly, so the copy shares the Language and other
	 * referenced objects. Object.clone throws CloneNotSupportedException unless the class is
	 * Cloneable; that exception is caught here and null is returned. A null argument throws
	 * NullPointerException.
	 */
	public static PackageDeal clone(PackageDeal packageDeal)
	{
		PackageDeal clonedPackage = null;
		try
		{
			clonedPackage = (PackageDeal) packageDeal.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}		
		return clonedPackage;
	}

	public int getCouponId()
	{
		return mCouponId;
	}

	public void setCouponId(int couponId)
	{
		this.mCouponId = couponId;
	}	

	public int getUsesPerClient()
	{
		return mUsesPerClient;
	}

	public void setUsesPerClient(int usesPerClient)
	{
		this.mUsesPerClient = usesPerClient;
	}

	/**
	 * @return the productTitle
	 */
	public String getProductTitle()
	{
		return mProductTitle;
	}

	public void setProductTitle(String productTitle)
	{
		mProductTitle = productTitle;
	}

	/**
	 * @return the productSubtitle
	 */
	public String getProductSubtitle()
	{
		return mProductSubtitle;
	}

	public void setProductSubtitle(String productSubtitle)
	{
		mProductSubtitle = productSubtitle;
	}

	/**
	 * @return the discountText
	 */
	@Override
	public String getDiscountText()
	{
		return mDiscountText;
	}

	public void setDiscountText(String discountText)
	{
		mDiscountText = discountText;
	}
	
	public void setProductButtonTitle(String productButtonTitle)
	{
		mProductButtonTitle = productButtonTitle;
	}
	
	/**
	 * A deal counts as promoted only when a button title was set and is non-empty; null or ""
	 * means not promoted.
	 */
	public boolean isPromotedPackageDeal()
	{
		if(mProductButtonTitle != null && !mProductButtonTitle.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String getInAppProductId()
	{
		return mInAppId;
	}

	public void setInAppId(String inAppId)
	{
		mInAppId = inAppId;
	}
	
	/**
	 * The product title doubles as the purchase payload, so the payload is null if no title was
	 * set.
	 */
	@Override
	public String getPayload()
	{
		return mProductTitle;
	}

	@Override
	public String getMarketProductCode()
	{
		return mMarketProductCode;
	}

	public void setMarketProductCode(String marketProductCode)
	{
		mMarketProductCode = marketProductCode;
	}
	
	@Override
	public String getFormattedPrice()
	{
		// An explicitly set formatted price always wins. Otherwise a string is built only when a
		// currency is present and the price is nonzero, using PriceDecorationHelper with FLOOR
		// rounding. The built string is not stored, so each call formats it again. A zero price or
		// a missing currency leaves the result null.
		if (mFormattedPrice == null && mCurrency != null && mPrice != 0)
		{
			return PriceDecorationHelper.formatPrice(mPrice, mCurrency, RoundingMode.FLOOR, true);
		}

		return mFormattedPrice;
	}

	public void setFormattedPrice(String formattedPrice)
	{
		mFormattedPrice = formattedPrice;
	}

	@Override
	public String getTitle()
	{
		return getProductTitle();
	}

	/**
	 * @return the productDescription
	 */
	public String getProductDescription()
	{
		return mProductDescription;
	}

	/**
	 * @param productDescription the productDescription to set
	 */
	public void setProductDescription(String productDescription)
	{
		mProductDescription = productDescription;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(Language language)
	{
		this.mLanguage = language;
	}

	public Language getLanguage()
	{
		return mLanguage;
	}

	@Override
	public int getContentPartnerProductId()
	{
		return mContentPartnerProductId;
	}
	
	@Override
	public String getBaseInAppId()
	{
		// Every match of the inherited pattern is removed. A null in-app id throws
		// NullPointerException inside matcher().
		return AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(mInAppId).replaceAll("");
		
	}

	/**
	 * @param contentPartnerProductId the contentPartnerProductId to set
	 */
	public void setContentPartnerProductId(int contentPartnerProductId)
	{
		mContentPartnerProductId = contentPartnerProductId;
	}

	@Override
	public String getCommonName()
	{
		return mCommonName;
	}

	/**
	 * @param commonName the commonName to set
	 */
	public void setCommonName(String commonName)
	{
		mCommonName = commonName;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(double price)
	{
		mPrice = price;
	}

	public double getPrice()
	{
		return mPrice;
	}

	/**
	 * @return the currency
	 */
	public String getCurrency()
	{
		return mCurrency;
	}

	/**
	 * @param currency the currency to set
	 */
	public void setCurrency(String currency)
	{
		mCurrency = currency;
	}

	public long getCoverMediaId()
	{
		return mCoverMediaId;
	}

	public void setCoverMediaId(long coverMediaId)
	{
		mCoverMediaId = coverMediaId;
	}
	
	public void setCoverMediaAuthor(String coverMediaAuthor)
	{
		mCoverMediaAuthor = coverMediaAuthor;
	}
	
	public String getCoverMediaAuthor()
	{
		return mCoverMediaAuthor;
	}

	public PackageType getType()
	{
		// Callers never get null: a type that was never set, or was set to null, reads as
		// STANDARD.
		return mType != null ? mType : PackageType.STANDARD;
	}

	public void setType(PackageType type)
	{
		this.mType = type;
	}

	public void setPurchaseType(MobilePurchaseType mobilePurchaseType)
	{
		this.mPurchaseType = mobilePurchaseType;
	}

	public MobilePurchaseType getPurchaseType()
	{
		// The result depends only on getType. GIFT_PACKAGE gives GIFT_PACKAGE, and any other type,
		// including the STANDARD default, gives PACKAGE.
		return getType() == PackageType.GIFT_PACKAGE ? MobilePurchaseType.GIFT_PACKAGE : MobilePurchaseType.PACKAGE;
	}
}
