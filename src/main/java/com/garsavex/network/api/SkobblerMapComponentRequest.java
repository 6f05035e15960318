/*
 * Requests one map component file by its full URL. It adds nothing to the base Request except
 * wrapping the outcome in a SkobblerMapComponentResponse, which keeps the body as bytes.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

/**
 * Plain download of one map component from an absolute URL, outside the API URL scheme.
 */
public class SkobblerMapComponentRequest extends Request<SkobblerMapComponentResponse> {
	private static final long serialVersionUID = -1148210573602756082L;

	/**
	 * Throws MalformedURLException right away if the URL cannot be parsed.
	 */
	public SkobblerMapComponentRequest(final String url) throws MalformedURLException {
		super(url);
	}

	@Override
	public SkobblerMapComponentResponse buildResponse(final HttpResponse httpResponse, final Exception cachedException) {
		return new SkobblerMapComponentResponse(this, httpResponse, cachedException);
	}
}
