/*
 * Wraps a map download result as a BinaryResponse and adds nothing of its own.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

/**
 * Binary body of a map download.
 */
public class MapDownloadResponse extends BinaryResponse {

	protected MapDownloadResponse(Request request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}

}
