/*
 * Response for device deactivation. Its handler adds nothing to the base SAXContentHandler, so no
 * fields of its own are read from the reply.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class DeactivateDeviceResponse extends XMLResponse {

    protected DeactivateDeviceResponse(final DeactivateDeviceRequest request, final HttpResponse httpResponse,
                                       final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }

}
