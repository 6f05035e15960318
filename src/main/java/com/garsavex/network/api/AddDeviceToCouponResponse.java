/*
 * Response for the coupon call; it adds no fields of its own.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class AddDeviceToCouponResponse extends XMLResponse {

	protected AddDeviceToCouponResponse(APIRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

	@Override
	protected SAXContentHandler newContentHandler() {
		// This handler overrides no callbacks, so parsing stores nothing in this class.
		return new SAXContentHandler() {

        };
	}
}
