/*
 * Downloads a guide's node index database as an SQLite file, addressed by the guide's location id.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;

import java.util.Date;

import org.apache.http.HttpResponse;

public class GuideNodeIndexDbDownloadRequest extends APIRequest<GuideNodeIndexDbDownloadResponse> {

	private static final long serialVersionUID = 405946941719609440L;

	public GuideNodeIndexDbDownloadRequest(Context context, Guide metaData) {
		super(context, metaData.getLanguage());

		setObjectId(String.valueOf(metaData.getLocationId()));

		addQueryParams("content-type", "application/x-sqlite");

		// If the current guide list holds a data model for this guide and that model records a
		// last street index download date, an If-Modified-Since header carries that date. With no
		// model or no date, the request is unconditional.
		GuideDataModel model = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(metaData.getGuideId());
		Date date = model != null ? model.getLastDownloadedStreetIndex() : null;
		if (date != null) {
			addIfModifiedSinceHeader(date);
		}

		if (metaData.getTripId() != 0) {
			addQueryParams("trip_id", metaData.getTripId());
		}
	}

	@Override
	public GuideNodeIndexDbDownloadResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new GuideNodeIndexDbDownloadResponse(this, httpResponse, e);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_node_index_db;
	}
}
