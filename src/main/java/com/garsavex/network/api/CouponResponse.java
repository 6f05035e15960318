/*
 * Reads a coupon API reply: the SAX handler takes each value from the attributes of the response
 * element and stores it in a field exposed by a getter. Location id, product id and code are not
 * parsed but are copied from the request, so callers can tie the result to what was asked. Fields
 * the reply lacks stay null, 0 or false.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CouponResponse extends XMLResponse {

	private static final String ATTR_BUTTON_TEXT = "button_text";
	private static final String ATTR_BUTTON_URL = "button_url";
	private static final String ATTR_COUPON_ID = "coupon_id";
	private static final String ATTR_NEVER_REDEEM = "never_redeem";
	private static final String ATTR_DISCOUNT_PRODUCT_ID = "discount_product_id";
	private static final String ATTR_CAMPAIGN_PARAMETERS = "campaign_parameters";
	private static final String ATTR_NOTIFICATION_PAGE = "notification_page";

	private String mPageUrl;
	private String mButtonText;
	private String mButtonUrl;
	private int mCouponId;
	private boolean mNeverRedeem;
	private String mDiscountProductId;
	private String mCampaignParameters;
	private final int mLocationId;
	private final String mProductId;
	private String mCode;

	protected CouponResponse(int locationId, String productId, String code, CouponRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
		mLocationId = locationId;
		mProductId = productId;
		mCode = code;
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String name,
					Attributes atts) throws SAXException {

				// Only the response element is read and other elements are ignored. A second
				// response element would overwrite the stored values.
				switch (localName) {
					case "response":
						mButtonText = atts.getValue(ATTR_BUTTON_TEXT);
						mButtonUrl = atts.getValue(ATTR_BUTTON_URL);
						// coupon_id goes through parseInt with 0 as its second argument.
						mCouponId = parseInt(atts.getValue(ATTR_COUPON_ID), 0);
						// Only the exact string "1" means true; a missing attribute or any other
						// text gives false.
						mNeverRedeem = "1".equals(atts.getValue(ATTR_NEVER_REDEEM));
						mDiscountProductId = atts.getValue(ATTR_DISCOUNT_PRODUCT_ID);
						mCampaignParameters = atts.getValue(ATTR_CAMPAIGN_PARAMETERS);
						// mPageUrl is filled from the notification_page attribute.
						mPageUrl = atts.getValue(ATTR_NOTIFICATION_PAGE);
						break;
				}
			}
		};
	}

	public String getButtonText() {
		return mButtonText;
	}

	public String getButtonUrl() {
		return mButtonUrl;
	}

	public int getCouponId() {
		return mCouponId;
	}

	/**
	 * Lets a caller replace the parsed coupon id after parsing.
	 */
	public void setCouponId(int mCouponId) {
		this.mCouponId = mCouponId;
	}

	public boolean isNeverRedeem() {
		return mNeverRedeem;
	}

	public String getDiscountProductId() {
		return mDiscountProductId;
	}

	public String getCampaignParameters() {
		return mCampaignParameters;
	}

	public String getCode() {
		return mCode;
	}

	public int getLocationId() {
		return mLocationId;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getPageUrl() {
		return mPageUrl;
	}
}
