/*
 * Chooses the store integration for the build by reading the market_id integer resource once and
 * caching the result in a static field. getInstance then builds a new provider for that store.
 * getBillingMethod must therefore run before getInstance, because getInstance only reads the
 * cached field.
 */
package com.garsavex.billing;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.Locale;

public class BillingFactory {
	
	public static enum BillingMethod {
		GOOGLE_PLAY, AMAZON_APPSTORE, SAMSUNG_GALAXY_APPS;
		
		@Override
		public String toString() {
			// Lowercases with Locale.US so the output does not depend on the device locale, then
			// splits on underscores. GOOGLE_PLAY, for example, becomes the pieces google and play,
			// which are capitalized and joined with a space.
			String[] splits = StringUtils.split(name().toLowerCase(Locale.US), '_');
			for (int i = 0, j = splits.length; i < j; i++) {
				splits[i] = StringUtils.capitalize(splits[i]);
			}
			return StringUtils.join(splits, " ");
		}
	}
	
	private static BillingMethod mBillingMethod; 
	
	public static BillingMethod getBillingMethod(Context context) {
		// The first resolved value is cached for the life of the process, so later calls ignore
		// the context passed in.
		if (mBillingMethod == null) {
			// Value 3 maps to AMAZON_APPSTORE and 4 to SAMSUNG_GALAXY_APPS; every other value,
			// including a missing mapping, falls back to GOOGLE_PLAY.
			switch (context.getResources().getInteger(R.integer.market_id)) {
			case 3:
				mBillingMethod = BillingMethod.AMAZON_APPSTORE;
				break;
			case 4:
				mBillingMethod = BillingMethod.SAMSUNG_GALAXY_APPS;
				break;
			default:
				mBillingMethod = BillingMethod.GOOGLE_PLAY;
			}
		}
		
		return mBillingMethod;
	}
	
	/**
	 * Use this method to get access to the billing provider.
	 * <pre>{@code
	 * BillingProvider provider = (BillingProvider) BillingFactory.getInstance();
	 * }</pre>
	 * 
	 * @return the billing provider instance based on the current distribution's market id. 
	 * @see {@link #getBillingMethod(Context)}.
	 */
	public static BillingProvider getInstance() {
		
		TwLog.v(BillingProvider.class, "DDEBUG Configured market: " + mBillingMethod);
		
		BillingProvider bostonProvider = null;
		
		// A new provider is built on each call; nothing is cached. If getBillingMethod has not run
		// yet, mBillingMethod is null, so the error branch is taken and null is returned.
		if (mBillingMethod == BillingMethod.GOOGLE_PLAY) {
			bostonProvider = new GoogleProviderV3();
		} else if (mBillingMethod == BillingMethod.AMAZON_APPSTORE) {
			bostonProvider = new AmazonProvider();
		} else if (mBillingMethod == BillingMethod.SAMSUNG_GALAXY_APPS) {
			bostonProvider = new SamsungProvider();
		} else {
			TwLog.e(BillingProvider.class, "No billing provider found for billing method " + mBillingMethod);
		}
		
		return bostonProvider;
	}
}
