/*
 * Wraps the guide download reply as a binary body, adding only a constructor to BinaryResponse.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import org.apache.http.HttpResponse;

public class GuideDownloadResponse extends BinaryResponse{

	protected GuideDownloadResponse(Request request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}

}
