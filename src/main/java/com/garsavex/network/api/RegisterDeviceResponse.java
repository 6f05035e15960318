package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Response for the {@link RegisterDeviceRequest}; only the standard response attributes are read.
 */
public class RegisterDeviceResponse extends XMLResponse {

    protected RegisterDeviceResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // An empty handler, so this response parses no elements of its own.
        return new SAXContentHandler() {};
    }
}
