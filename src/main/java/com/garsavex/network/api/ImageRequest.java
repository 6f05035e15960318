/*
 * Builds an image fetch whose object id is the media id followed by an optional format suffix,
 * always with a placeholder query parameter of 0. The full URL is logged at info level when built,
 * and the reply is kept as a binary ImageResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;

/**
 * Fetches an image by media id with compression turned off, over https where the server supports it
 * (the scheme of the server URL, see ApiManager).
 */
public class ImageRequest extends APIRequest<ImageResponse> {

	private static final long serialVersionUID = 2172796446469903573L;
	public static final String PARAMETER_REQUEST_PLACEHOLDER = "placeholder";

	public ImageRequest(Context context, long mediaId, ImageFormat imgFormat) {
		super(context);

		// With media id 123 and F52x52 the object id becomes 123/52x52; a null format leaves just
		// 123.
		StringBuilder format = new StringBuilder(Long.toString(mediaId));
		if (imgFormat != null) {
			format.append(imgFormat.getUrlPart());
		}
		addQueryParams(PARAMETER_REQUEST_PLACEHOLDER, 0);
		setObjectId(format.toString());
	}

	@Override
	public String build() throws MalformedURLException {
		String url = super.build();

		TwLog.i(getClass(), "Preparing image request: " + url);
		return url;
	}


	/**
	 * This overload takes an int media id, widened to long when it chains to the first
	 * constructor. date is milliseconds since the epoch, as the Date constructor expects, and
	 * becomes an If-Modified-Since header.
	 */
	public ImageRequest(Context context, int mediaId, ImageFormat imgFormat, long date) {
		this(context, mediaId, imgFormat);
		addIfModifiedSinceHeader(new Date(date));
	}

	@Override
	public ImageResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new ImageResponse(this, httpResponse, e);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_img_by_mediaid;
	}

	@Override
	public boolean supportCompression() {
		return false;
	}
}
