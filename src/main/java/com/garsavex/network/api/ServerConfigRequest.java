/*
 * Fetches the server configuration. It passes query parameters carrying the device UA hash, a
 * fixed reset_upsell_intent of 1 and the app's version name.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class ServerConfigRequest extends APIRequest<ServerConfigResponse> {


	private static final long	serialVersionUID	= 525227861383522901L;

	public ServerConfigRequest(Context context, Language language) {
		super(context, language);

		// The device UA hash goes out under the name "idfa", not "ua_hash" as in the e-mail
		// requests.
		addQueryParams("idfa", DeviceInfo.getInstance().getUaHash());
		addQueryParams("reset_upsell_intent", 1);
		addQueryParams("app_version", BuildConfig.VERSION_NAME);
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
