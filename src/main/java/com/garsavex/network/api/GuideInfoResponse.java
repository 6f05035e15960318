/*
 * Parses a guide information reply. The root response element gives the cover image, sunrise,
 * sunset and time zone values, and each location element becomes a ServerSideChapter in
 * mTopLocations. The request's Guide, captured in the constructor, stamps every chapter with its
 * guide id, trip id and language. Parsing also has a side effect: a non-empty time zone id is
 * written to user shared preferences while the response is still being read.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GuideInfoResponse extends XMLResponse {

	private static final String ELEMENT_LOCATION = "location";
	private static final String ATTR_LOCATION_ID = "location_id";
	private static final String ATTR_LOCATION_NAME = "location_name";
	private static final String ATTR_LOCATION_TYPE = "location_type";
	private static final String ATTR_COVER_MEDIA_ID = "cover_media_id";
	public static final String ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
	private static final String ATTR_SUNRISE = "sunrise";
	private static final String ATTR_SUNSET = "sunset";
	private static final String ATTR_TIMEZONE_ID = "timezone_id";
	private int mCoverMediaId;
	private String mCoverMediaAuthor;
	private String mSunrise;
	private String mSunset;
	private String mTimeZoneId;

	/**
	 * Created eagerly, so getTopLocations returns an empty list when the reply has no location
	 * elements.
	 */
	private List<ServerSideChapter> mTopLocations = new ArrayList<ServerSideChapter>();

	// Request origin
	private Guide mGuide;

	protected GuideInfoResponse(GuideInfoRequest request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
		mGuide = request.getGuide();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String name, Attributes atts) throws SAXException {
				if ("response".equals(localName)) {
					mCoverMediaId = parseInt(atts.getValue(ATTR_COVER_MEDIA_ID), 0);
					mCoverMediaAuthor = atts.getValue(ATTR_COVER_MEDIA_AUTHOR);
					mSunrise = atts.getValue(ATTR_SUNRISE);
					mSunset = atts.getValue(ATTR_SUNSET);
					mTimeZoneId = atts.getValue(ATTR_TIMEZONE_ID);
					if (!TextUtils.isEmpty(mTimeZoneId)) {
						// getRequest is cast to APIRequest to reach its context and object id. The
						// object id must be a decimal integer string, as GuideInfoRequest's
						// String.valueOf of the guide id is; otherwise Integer.valueOf throws
						// NumberFormatException.
						UserSharedPreferences prefs = new UserSharedPreferences(((APIRequest) getRequest()).getContext());
						prefs.setGuideTimeZoneId(Integer.valueOf(((APIRequest) getRequest()).getObjectId()), mTimeZoneId);
					}
				}

				if (ELEMENT_LOCATION.equals(localName)) {
					ServerSideChapter topLocation = new ServerSideChapter();
					topLocation.setGuideId(mGuide.getGuideId());
					topLocation.setTripId(mGuide.getTripId());
					topLocation.setLanguage(mGuide.getLanguage());
					// A missing location_id is read with fallback 0. location_type is stored as
					// the chapter's category sub name, and every entry is typed LocationListItem.
					topLocation.setLocationId(parseInt(atts.getValue(ATTR_LOCATION_ID), 0));
					topLocation.setTitle(atts.getValue(ATTR_LOCATION_NAME));
					topLocation.setCategorySubName(atts.getValue(ATTR_LOCATION_TYPE));
					topLocation.setItemType(ListItemType.LocationListItem);
					mTopLocations.add(topLocation);
				}
			}
		};
	}

	public int getCoverMediaId() {
		return mCoverMediaId;
	}

	public String getCoverMediaAuthor() {
		return mCoverMediaAuthor;
	}

	public String getSunrise() {
		return mSunrise;
	}

	public String getSunset() {
		return mSunset;
	}

	public String getTimeZoneId() {
		return mTimeZoneId;
	}

	public List<ServerSideChapter> getTopLocations() {
		return mTopLocations;
	}

}
