/*
 * Parses the XML answer to a restore-purchases request into two lists: restored guides and
 * restored packages. The SAX handler tracks whether it is inside a "guides" or "packages" element.
 * It turns each "list" element's attributes into a GuideRestoredPurchase or
 * PackageRestoredPurchase with the request's language. The lists start empty in the constructor,
 * fill during parsing and are returned directly by the getters.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RestorePurchasesResponse extends XMLResponse {

	// ----------------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------------

	/**
	 * Creates a new instance of {@link RestorePurchasesResponse}.
	 *
	 * @param request
	 * 		The {@link RestorePurchasesRequest} this response belongs to.
	 * @param httpResponse
	 * 		A {@link HttpResponse} object containing the API response for the given {@code request}.
	 * @param exception
	 * 		If any error occurred while performing the API request or {@code null} if everything went fine.
	 */
	protected RestorePurchasesResponse(final RestorePurchasesRequest request, final HttpResponse httpResponse, final Exception exception) {
		super(request, httpResponse, exception);

		mLanguage = request.getLanguage();
		mGuideRestoredPurchases = new ArrayList<GuideRestoredPurchase>();
		mPackageRestoredPurchases = new ArrayList<PackageRestoredPurchase>();
	}

	// ----------------------------------------------------------------------------
	// INSTANCE FIELDS
	// ----------------------------------------------------------------------------

	private final Language							mLanguage;
	private final List<GuideRestoredPurchase>		mGuideRestoredPurchases;
	private final List<PackageRestoredPurchase>	mPackageRestoredPurchases;

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			// At most one flag is true: starting "guides" clears mIsInPackages and vice versa. No
			// end tag clears them, so a "list" belongs to whichever section element started most
			// recently.
			private boolean mIsInGuides;
			private boolean mIsInPackages;

			@Override
			protected void doStartElement(final String pUri, final String pLocalName, final String pName, final Attributes pAttributes) throws SAXException {
				super.doStartElement(pUri, pLocalName, pName, pAttributes);
				boolean isList = false;
				boolean isGuides = false;
				boolean isPackages = false;
				// A Java switch on a String throws NullPointerException for a null local name.
				// Other names leave all three locals false and are ignored.
				switch (pLocalName) {
					case "list":
						isList = true;
						break;
					case "guides":
						isGuides = true;
						break;
					case "packages":
						isPackages = true;
						break;
				}
				// A "list" seen before any "guides" or "packages" element matches neither flag and
				// is dropped.
				if (isList) {
					if (mIsInGuides) {
						mGuideRestoredPurchases.add(parseGuideRestoredPurchase(pAttributes, mLanguage));
					}
					else if(mIsInPackages) {
						mPackageRestoredPurchases.add(parsePackageRestoredPurchase(pAttributes, mLanguage));
					}
				}
				else if (isGuides) {
					mIsInGuides = true;
					mIsInPackages = false;
				}
				else if (isPackages) {
					mIsInPackages = true;
					mIsInGuides = false;
				}
			}
		};
	}

	private PackageRestoredPurchase parsePackageRestoredPurchase(final Attributes pAttributes, final Language pLanguage) {
		// The timestamp attribute is multiplied by 1000 for Date, so "1400000000" gives
		// 1400000000000 ms. A value parsing to 0 yields a null purchase date rather than the
		// epoch.
		final long timestampMs = parseLong(pAttributes.getValue("timestamp"), 0) * 1000;
		final PackageRestoredPurchase restoredPurchase = new PackageRestoredPurchase(pLanguage, pAttributes.getValue("name"), parseLong(pAttributes.getValue("linked_user_id"), 0), pAttributes.getValue("linked_user_email"), parseLong(
				pAttributes.getValue("mobile_sale_id"), 0), timestampMs == 0 ? null : new Date(timestampMs));
		return restoredPurchase;
	}

	private GuideRestoredPurchase parseGuideRestoredPurchase(final Attributes pAttributes, final Language pLanguage) {
		final long timestampMs = parseLong(pAttributes.getValue("timestamp"), 0) * 1000;
		// Timestamps are handled as for packages. guide_id and location_type_id are parsed as ints
		// with 0 as fallback, and the type id goes through LocationType.getType.
		final GuideRestoredPurchase restoredPurchase = new GuideRestoredPurchase(parseInt(pAttributes.getValue("guide_id"),0),pLanguage, LocationType.getType(parseInt(pAttributes.getValue("location_type_id"),0)),pAttributes.getValue("name"),parseLong(pAttributes.getValue("linked_user_id"), 0),pAttributes.getValue("linked_user_email"),parseLong(
				pAttributes.getValue("mobile_sale_id"), 0), timestampMs == 0 ? null : new Date(timestampMs));
		return restoredPurchase;
	}

	/**
	 * Returns the live list, so callers' changes affect this response.
	 */
	public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
		return mGuideRestoredPurchases;
	}

	public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
		return mPackageRestoredPurchases;
	}
}
