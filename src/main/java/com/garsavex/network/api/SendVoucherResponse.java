/*
 * Response for the voucher request; its empty SAX handler adds nothing beyond XMLResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SendVoucherResponse extends XMLResponse {
	protected SendVoucherResponse(final SendVoucherRequest request,final HttpResponse httpResponse,final Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}
}
