/*
 * Parses the session check reply with an empty anonymous SAXContentHandler subclass, so only the
 * base handler's behaviour applies.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class CheckSessionResponse extends XMLResponse {

	protected CheckSessionResponse(CheckSessionRequest request, HttpResponse httpResponse,
			Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}

}
