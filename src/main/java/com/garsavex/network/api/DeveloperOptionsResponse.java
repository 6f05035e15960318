/*
 * Response for developer-options actions. It is Serializable with a fixed serialVersionUID, and
 * its handler adds nothing to the base SAXContentHandler, so no fields of its own are read from
 * the reply.
 */
package com.garsavex.network.api;

import java.io.Serializable;

import org.apache.http.HttpResponse;

public class DeveloperOptionsResponse extends XMLResponse implements Serializable {
    private static final long serialVersionUID = -4402528781777359553L;

    protected DeveloperOptionsResponse(final APIRequest<? extends APIResponse> request, final HttpResponse httpResponse,
                                       final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }
}
