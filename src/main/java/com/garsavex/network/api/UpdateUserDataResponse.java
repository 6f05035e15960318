/*
 * Response to the account update; its empty handler leaves parsing to the base class, which reads
 * only the standard status and error attributes.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class UpdateUserDataResponse extends XMLResponse {
	protected UpdateUserDataResponse(UpdateUserDataRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() { };
	}
}
