/*
 * Fetches a guide's cover image through ImageRequest, passing the location id where ImageRequest
 * expects a media id, so location 42 with F300x200 gives the object id 42/300x200. Only the
 * endpoint resource differs.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

public class GuideCoverImageRequest extends ImageRequest {

	private static final long serialVersionUID = 3332644474745069924L;

	public GuideCoverImageRequest(Context context, int locationId, ImageFormat imgFormat) {
		super(context, locationId, imgFormat);
	}

	public GuideCoverImageRequest(Context context, int locationId, ImageFormat imgFormat, long date) {
		super(context, locationId, imgFormat, date);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_guide_cover_img;
	}
}
