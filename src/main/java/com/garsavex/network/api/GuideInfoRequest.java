/*
 * Requests information for one guide, using the guide id as the object id along with the guide's
 * language. It keeps the Guide so GuideInfoResponse can read its id, trip id and language when
 * building chapter entries.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Guide;

import org.apache.http.HttpResponse;

public class GuideInfoRequest extends APIRequest<GuideInfoResponse> {

	private static final long serialVersionUID = -7012948148770810670L;
	private Guide mGuide;

	public GuideInfoRequest(Context context, Guide guide) {
		super(context, guide.getLanguage(), String.valueOf(guide.getGuideId()));
		mGuide = guide;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_info;
	}

	@Override
	public GuideInfoResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new GuideInfoResponse(this, httpResponse, e);
	}

	public Guide getGuide() {
		return mGuide;
	}

}
