package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

import java.io.Serializable;
import java.util.Date;

/**
 * States that {@linkplain Guide}s loaded from online service are representing. {@linkplain TransientGuide}s are not persisted in database.
 */
public class TransientGuide extends Guide implements Serializable, FilterHelper.Filterable, PurchasableItem
{
	/**
	 * Serial Version UID - should be changed whenever the fields of this class or its super classes have changed.
	 */
	private static final long serialVersionUID = 7214680751599867420L;

	private Texts mTexts = null;

	private String mPrice = null;

	private String mDiscountText = null;

	/**
	 * Associated MarketProviders product code.
	 */
	private String mMarketProductCode = null;

	/**
	 * Url of book shelf image.
	 */
	private String mBookshelfImageUrl = null;

	/**
	 * Keywords used as secondary filter string.
	 */
	private String mKeywords = null;

	/**
	 * Total number of Locations in Guide, even when not downloaded.
	 */
	private int mNumberOfLocations = 0;
	/**
	 * Number of guide locations as communicated by the provider.
	 */
	private int mCommunicatedNumberOfLocations = 0;
	/**
	 * Information which content partner product Id this guide belongs to.
	 */
	private int mContentPartnerProductId;

	/**
	 * a guide can be flagged that it has major content updates.
	 */
	private Date mMajorUpdate;
	
	/**
	 * The name of general guides,
	 * publisher specific names are stored in {@link Guide#name} and may differ from this one
	 */
	private String mCommonName;

	public void setTexts(Texts texts)
	{
		this.mTexts = texts;
	}

	/**
	 * Returns null if cloning is not supported, so callers must check the result.
	 */
	public static TransientGuide clone(TransientGuide guide)
	{
		TransientGuide copy = null;

		try
		{
			copy = (TransientGuide) guide.clone();
		} catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		return copy;
	}

	@Override
	public Texts getTexts(Language language)
	{
		// Holds texts for one language only; asking for another language returns null, not a
		// fallback.
		return this.mTexts != null && this.mTexts.getLanguage() == language ? this.mTexts : null;
	}

	@Override
	public String getFormattedPrice()
	{
		return this.mPrice;
	}

	public void setFormattedPrice(String price)
	{
		this.mPrice = price;
	}

	@Override
	public String getMarketProductCode()
	{
		return this.mMarketProductCode;
	}

	@Override
	public void setMarketProductCode(String marketProductCode)
	{
		this.mMarketProductCode = marketProductCode;
	}

	public int getNumberOfLocations()
	{
		return this.mNumberOfLocations;
	}

	public void setNumberOfLocations(int mNumberofLocations)
	{
		this.mNumberOfLocations = mNumberofLocations;
	}
	
	public int getCommunicatedNumberOfLocations() {
		return mCommunicatedNumberOfLocations;
	}
	
	public void setCommunicatedNumberOfLocations(
			int mCommunicatedNumberOfLocations) {
		this.mCommunicatedNumberOfLocations = mCommunicatedNumberOfLocations;
	}
	
	public String getBookShelfImageURL()
	{
		return this.mBookshelfImageUrl;
	}

	public void setBookShelfImageURL(String mBookshelfImageURL)
	{
		this.mBookshelfImageUrl = mBookshelfImageURL;
	}

	public String getKeywords()
	{
		return this.mKeywords;
	}

	public void setKeywords(String mKeywords)
	{
		this.mKeywords = mKeywords;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	////////////////////////////////////////////////////////////////////////
	// ////////////////// IMPLEMENTATION OF THE FILTERABLE INTERFACE////////
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public String getFilterString()
	{
		// Throws if the name is null; the result is lower-cased for matching.
		return getName().toLowerCase();
	}

	@Override
	public String getSecondaryFilterString()
	{
		// May be null when no keywords were set.
		return getKeywords();
	}

	public void setDiscountText(String discountText)
	{
		mDiscountText = discountText;
	}

	@Override
	public String getDiscountText()
	{
		return mDiscountText;
	}

	@Override
	public int getContentPartnerProductId()
	{
		return mContentPartnerProductId;
	}

	public void setContentPartnerProductId(int contentPartnerProductId)
	{
		this.mContentPartnerProductId = contentPartnerProductId;
	}
	
	@Override
	public Publisher getMainPublisher()
	{
		// Resolved on each call from the main publisher id.
		return Publisher.fromPublisherId(getMainPublisherId());
	}

	public Date getMajorUpdate() {
		return mMajorUpdate;
	}

	public void setMajorUpdate(Date mMajorUpdate) {
		this.mMajorUpdate = mMajorUpdate;
	}
	
	/**
	 * Any non-null date counts as a major update, regardless of its value.
	 */
	public boolean hasMajorUpdate() {
		return mMajorUpdate != null;
	}

	public void setCommonName(String commonName) {
		mCommonName = commonName;
	}

	@Override
	public String getCommonName() {
		return mCommonName;
	}

	/**
	 * Copies only id, category, language, product type and name; price, texts and counts stay at
	 * their defaults.
	 */
	public static TransientGuide fromGuideDataModel(GuideDataModel guideData) {
		TransientGuide guide = new TransientGuide();

		guide.setGuideId(guideData.getGuideId());
		// Throws if the data model has no location type.
		guide.setCategorySubId(guideData.getLocationType().getId());
		guide.setLanguage(guideData.getLanguage());
		guide.setProductType(guideData.getProductType());
		guide.setName(guideData.getName());
		
		return guide;
	}
}
