/*
 * Asks the server for a guide's content as an SQLite file. The request is addressed by the guide's
 * location id, and the reply comes back as a raw BinaryResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.services.download.Mode;

import org.apache.http.HttpResponse;

public class GuideDownloadRequest extends APIRequest<GuideDownloadResponse> {

	private static final long serialVersionUID = 405946941719609440L;

	public GuideDownloadRequest(Context context, Guide guide, Mode mode, User user) {
		super(context, guide.getLanguage());

		setObjectId(String.valueOf(guide.getLocationId()));

		addQueryParams("mode", mode.name());
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		addQueryParams("iapp_id", guide.getInAppProductId());
		// The highest guide version this build supports is read from an integer resource rather
		// than written into the code.
		addQueryParams("max_guide_version_supported", context.getResources().getInteger(R.integer.max_guide_version_supported));
		addQueryParams("content-type", "application/x-sqlite");
		// A null user is sent as the literal text anonymous; otherwise the numeric user id is sent
		// as text.
		addQueryParams("user", user != null ? String.valueOf(user.getId()) : "anonymous");

		TwLog.v(getClass(), "DDEBUG download tripId: " + guide.getTripId());

		// A trip id of 0 leaves the trip_id parameter out entirely, so only nonzero trip ids reach
		// the server.
		if (guide.getTripId() != 0) {
			addQueryParams("trip_id", guide.getTripId());
		}
	}

	@Override
	public GuideDownloadResponse buildResponse(HttpResponse httpResponse, Exception e) {
		return new GuideDownloadResponse(this, httpResponse, e);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide;
	}
}
