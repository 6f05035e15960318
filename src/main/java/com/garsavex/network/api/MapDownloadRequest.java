/*
 * Builds the offline-map download call for a guide. The guide id goes to the superclass without a
 * language, the content type and user are added as query parameters, and buildResponse wraps the
 * result in a MapDownloadResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.User;

import org.apache.http.HttpResponse;

/**
 * Downloads the offline map of a guide as a tar archive.
 */
public class MapDownloadRequest extends APIRequest<MapDownloadResponse> {

	private static final long serialVersionUID = -3098716254361770218L;

	public MapDownloadRequest(Context context, int guideId, User user) {
		super(context, String.valueOf(guideId));
		addQueryParams("content-type", "application/x-tar");
		// A null user is sent as "anonymous"; otherwise the numeric id is sent, e.g. user 7 gives
		// user=7.
		addQueryParams("user", user != null ? String.valueOf(user.getId()) : "anonymous");
	}

	@Override
	public MapDownloadResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new MapDownloadResponse(this, httpResponse, e);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_map;
	}
}
