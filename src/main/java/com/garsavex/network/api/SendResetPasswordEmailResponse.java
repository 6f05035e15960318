/*
 * Response for the password-reset request; its empty SAX handler adds no element handling beyond
 * XMLResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SendResetPasswordEmailResponse extends XMLResponse {

	protected SendResetPasswordEmailResponse(SendResetPasswordEmailRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}
}
