package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class ServerConfigRequest extends APIRequest<ServerConfigResponse> {


	private static final long	serialVersionUID	= 525227861383522901L;

	public ServerConfigRequest(Context context, Language language) {
		super(context, language);

		// The UA hash is sent under the name "idfa".
		addQueryParams("idfa", DeviceInfo.getInstance().getUaHash());
		addQueryParams("reset_upsell_intent", 1);
		// The version is fixed here and is not read from the installed package, so it must be
		// changed by hand on release.
		addQueryParams("app_version", "4.11.1");
	}

	@Override
	public ServerConfigResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new ServerConfigResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_server_config;
	}
}
