/*
 * Holds the content feedback reply, parsed with an empty SAXContentHandler subclass. Its
 * constructor accepts any APIRequest rather than one specific request type.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class ContentFeedbackResponse extends XMLResponse {

	protected ContentFeedbackResponse(APIRequest<? extends APIResponse> request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
		};
	}

}
