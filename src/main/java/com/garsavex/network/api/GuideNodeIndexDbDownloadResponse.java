/*
 * Holds the node index database reply as a binary body with no extra parsing.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class GuideNodeIndexDbDownloadResponse extends BinaryResponse {

	protected GuideNodeIndexDbDownloadResponse(APIRequest request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}
}
