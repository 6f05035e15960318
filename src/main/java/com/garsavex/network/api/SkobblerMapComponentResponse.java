/*
 * Binary response type for map component downloads; it only passes the request, the HTTP response
 * and the exception on to BinaryResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Keeps the downloaded map component as raw bytes.
 */
public class SkobblerMapComponentResponse extends BinaryResponse {
	protected SkobblerMapComponentResponse(final SkobblerMapComponentRequest request, final HttpResponse httpResponse,
	                                       final Exception cachedException) {
		super(request, httpResponse, cachedException);
	}
}
