/*
 * Wraps the sign-up reply as an XML response whose content handler adds no element handling of its
 * own.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SignUpResponse extends XMLResponse {
	protected SignUpResponse(final SignUpRequest request, final HttpResponse httpResponse, final Exception cachedException) {
		super(request, httpResponse, cachedException);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}
}
