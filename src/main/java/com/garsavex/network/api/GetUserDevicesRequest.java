/*
 * Requests the user's device list. It identifies the app by its application id, the device by the
 * ua hash from the DeviceInfo singleton, and the market by an integer resource.
 * GetUserDevicesResponse parses the reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetUserDevicesRequest extends APIRequest<GetUserDevicesResponse> {

	public GetUserDevicesRequest(Context context, Language language) {
		super(context, language);

		DeviceInfo info = DeviceInfo.getInstance();
		String ua_hash = info.getUaHash();
		addQueryParams("app_identifier",
				BuildConfig.APPLICATION_ID);
		addQueryParams("ua_hash", ua_hash);
		addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_get_devices;
	}

	@Override
	public GetUserDevicesResponse buildResponse(HttpResponse httpResponse,
			Exception e) {
		return new GetUserDevicesResponse(this, httpResponse, e);
	}

}
