/*
 * Requests the maps available for a guide. The guide id is the object id, so guide 17 gives
 * host/{lang}/{methodName}/17.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Request for available maps.
 */
public class AvailableMapsRequest extends APIRequest<AvailableMapsResponse> {

    private static final long serialVersionUID = 6482376087751722861L;

	private int mGuideId;

	public AvailableMapsRequest(Context context, Language language, int guideId) {
        super(context, language, String.valueOf(guideId));
        // Assigned after super returns, so it is still 0 while the base constructor runs
        // getMethodNameResourceId.
        this.mGuideId = guideId;
    }

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_available_maps;
	}

	@Override
	public AvailableMapsResponse buildResponse(HttpResponse response, Exception exception) {
		return new AvailableMapsResponse(this, response, exception);
	}
	
	public int getGuideId() {
		return this.mGuideId;
	}
}
