/*
 * Gives the near-me-now reply a type of its own and leaves all handling to BinaryResponse.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

public class GetNearMeNowResponse extends BinaryResponse {

    protected GetNearMeNowResponse(Request request, HttpResponse response, Exception requestError) {
        super(request, response, requestError);
    }

}
