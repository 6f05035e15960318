package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

/**
 * Image of a location; differs from ImageRequest only in its API method name.
 */
public class LocationImageRequest extends ImageRequest {

	private static final long serialVersionUID = -5316270391774502215L;

	public LocationImageRequest(Context context, int locationId, ImageFormat imgFormat) {
		super(context, locationId, imgFormat);
	}

	/**
	 * date is passed on to become an If-Modified-Since header.
	 */
	public LocationImageRequest(Context context, int locationId, ImageFormat imgFormat, long date) {
		super(context, locationId, imgFormat, date);
	}

	@Override
	protected int getMethodNameResourceId() {
		// Overriding only the method name lets ImageRequest build the rest of the request for a
		// location.
		return R.string.network_api_location_img;
	}
}
