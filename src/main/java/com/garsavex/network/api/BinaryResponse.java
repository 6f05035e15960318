/*
 * Wraps a request, its HTTP response and any exception without reading the body, since parse is an
 * empty override.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

public class BinaryResponse extends Response {

	protected BinaryResponse(Request request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	public void parse() {
	}

}
