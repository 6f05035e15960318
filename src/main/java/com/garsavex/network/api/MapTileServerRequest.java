/*
 * Builds the call that asks for the online map's tile server. buildResponse pairs it with a
 * MapTileServerResponse, and the method name comes from a string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Asks which tile server the online map should use.
 */
public class MapTileServerRequest extends APIRequest<MapTileServerResponse> {

	private static final long serialVersionUID = 7825510394466153920L;

	public MapTileServerRequest(Context context, Language language) {
		// Only context and language are passed: no object id and no query parameters.
		super(context, language);
	}

	@Override
	public MapTileServerResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new MapTileServerResponse(this, httpResponse, e);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_map_tile_server;
	}
}
