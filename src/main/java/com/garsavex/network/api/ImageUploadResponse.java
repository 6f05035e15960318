package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Response for the {@link ImageUploadRequest}; only the standard response attributes are read.
 */
public class ImageUploadResponse extends XMLResponse {

    protected ImageUploadResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // An empty handler, so this response parses no elements of its own.
        return new SAXContentHandler() {};
    }
}
