/*
 * Builds a request whose response is the body read as text, with buildResponse passing the raw
 * HTTP response and any execution exception to an HtmlResponse.
 */
package com.garsavex.network;

import java.net.URL;

import org.apache.http.HttpResponse;

public class HtmlRequest extends Request<HtmlResponse> {
	public HtmlRequest(URL url) {
		super(url);
	}

	@Override
	public HtmlResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new HtmlResponse(this, httpResponse, e);
	}
}
