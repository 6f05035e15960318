package com.garsavex.activities.developer;

/**
 * Each constant is one developer options entry, carrying the display title that toString returns.
 * The list adapter uses that title as the row text.
 */
public enum DeveloperOption
{
	LOGGING( "Logging" ),
	API_REQUEST_SERVER( "API request server" ),
	SERVER_INFO( "API request server info" ),
	SHOW_NETWORK_SETTINGS_OVERLAY( "Show network settings overlay" ),
	AB_TESTING( "A/B testing" ),
	API_PARTNER_ID( "API partner ID" ),
	API_UP_SELL_PARTNER_ID( "API up-sell partner ID" ),
	SEND_PUSH_NOTIFICATION( "Send push notification" ),
	SEND_UA_HASH_VIA_EMAIL( "Send ua_hash via email" ),
	RESET_DEVICE( "Reset device" ),
	RESET_STORE_IAPS( "Reset store IAPs" ),
	UNLINK_MOBILE_SALES( "Unlink mobile sales" ),
	TEST_ADS( "Test ads" ),
	AD_REQUEST_TOAST( "Ad request toast" ),
	CLEAR_IMAGE_CACHES( "Clear image cache" ),
	RESET_TUTORIALS( "Reset tutorials" ),
	PREFERRED_CURRENCY( "Preferred currency" ),
	API_NETWORK_DEBUGGING("API network debugging"),
	GUIDE_NAVIGATION_SYNC("Guide navigation sync"),
	SHOW_SSC_ID_ON_TAP("Show SSC ID on tap");

	DeveloperOption ( String title )
	{
		mTitle = title;
	}

	private String mTitle;

	/**
	 * Returns the title rather than the constant name, so code that needs the identifier uses
	 * name().
	 */
	@Override
	public String toString ()
	{
		return mTitle;
	}
}
