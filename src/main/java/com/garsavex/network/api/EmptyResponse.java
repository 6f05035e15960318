/*
 * Response that skips body parsing: parse does nothing, so it carries only what APIResponse keeps
 * from its constructor arguments.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class EmptyResponse extends APIResponse {

    protected EmptyResponse(final APIRequest<EmptyResponse> request, final HttpResponse httpResponse,
                            final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    public void parse() {
    }

}
