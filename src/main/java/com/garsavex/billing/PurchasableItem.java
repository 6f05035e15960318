package com.garsavex.billing;

import java.io.Serializable;
import java.util.regex.Pattern;

public interface PurchasableItem extends Serializable, Cloneable {

	/**
	 * Key that identifies the product.
	 */
	public static final String PRODUCT_ID = "product_id";
	
	/**
	 * Matches ".ab" followed by digits at the very end, e.g. coins.ab12; coins.ab alone is not
	 * matched.
	 */
	public static final Pattern AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN = Pattern.compile("\\.ab\\d+$");
	
	public String getTitle();
	
	/**
	 * Gets the formatted price; e.g.: 0.99 &euro;
	 * @return the full price
	 */
	public String getFormattedPrice();
	
	public String getInAppProductId();
	
	public String getBaseInAppId();
	
	public String getMarketProductCode();
	
	public String getDiscountText();
	
	public int getContentPartnerProductId();
	
	public String getCommonName();
	
	public String getPayload();
}
