/*
 * Response to sign-out whose content handler adds no parsing of its own, so it exposes no fields
 * beyond those of XMLResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Response for the {@link SignOutRequest}.
 */
public class SignOutResponse extends XMLResponse {

    protected SignOutResponse(APIRequest<? extends APIResponse> request, HttpResponse response,
                              Exception parsingError) {
        super(request, response, parsingError);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {};
    }
}
