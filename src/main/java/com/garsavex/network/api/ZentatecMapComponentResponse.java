package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Keeps the downloaded map component as raw bytes.
 */
public class ZentatecMapComponentResponse extends BinaryResponse {
	protected ZentatecMapComponentResponse(final ZentatecMapComponentRequest request, final HttpResponse httpResponse,
	                                       final Exception cachedException) {
		super(request, httpResponse, cachedException);
	}
}
