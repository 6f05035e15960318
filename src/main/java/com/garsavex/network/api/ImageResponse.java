/*
 * Carries a fetched image as a binary body with no extra parsing.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class ImageResponse extends BinaryResponse {

	protected ImageResponse(APIRequest request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}

}
