/*
 * Builds the form-encoded POST that signs a user up through an identity provider. Callers fill the
 * fields through the setters before buildMethod runs. buildMethod rejects a missing user ID, code
 * or provider and sends the remaining values as form fields, leaving out any optional field that
 * was never set. buildResponse wraps the reply in a SignUpResponse tied to this request.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class SignUpRequest extends APIRequest<SignUpResponse> {
	/**
	 * Starts at 0, so buildMethod throws unless setUserId was given a positive value.
	 */
	private long mUserId;
	private String mCode;
	private IdentityProvider mProvider;
	private Location mLocation;
	private String mCountryIso;
	/**
	 * Boxed so it can be null, which leaves the newsletter field out of the request entirely.
	 */
	private Boolean mNewsletterChecked;
	private String mUsername;

	public SignUpRequest(Context context, Language language) {
		super(context, language);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_sign_up;
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		// The URL from build() is taken before the checks below, so it is built even when a
		// required field turns out to be missing.
		final HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());
		if (mUserId <= 0) {
			throw new IllegalStateException("User ID must be greater than 0!");
		} else if (mCode == null) {
			throw new IllegalStateException("Code must not be null!");
		} else if (mProvider == null) {
			throw new IllegalArgumentException("IdentityProvider must not be null!");
		}
		builder.addParameter("user_id", mUserId);
		builder.addParameter("code", mCode);
		builder.addParameter("provider", mProvider.getUniqueProviderName());
		// Each entry of the provider's identity data is sent as its own form field under its own
		// key, after the three fixed fields.
		final Set<Map.Entry<String, String>> identityDataEntries = mProvider.getUnmodifiableIdentityDataMap().entrySet();
		for (Map.Entry<String, String> entry : identityDataEntries) {
			builder.addParameter(entry.getKey(), entry.getValue());
		}
		if (mUsername != null) {
			builder.addParameter("username", mUsername);
		}
		if (mNewsletterChecked != null) {
			builder.addParameter("newsletter", mNewsletterChecked.booleanValue() ? 1 : 0);
		}
		// Latitude and longitude are sent together or not at all.
		if (mLocation != null) {
			builder.addParameter("latitude", mLocation.getLatitude());
			builder.addParameter("longitude", mLocation.getLongitude());
		}
		if (mCountryIso != null) {
			builder.addParameter("country_code", mCountryIso);
		}
		return builder.build();
	}

	@Override
	public SignUpResponse buildResponse(final HttpResponse httpResponse, final Exception cachedException) {
		return new SignUpResponse(this, httpResponse, cachedException);
	}

	public void setUserId(long userId) {
		mUserId = userId;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setLocation(Location location) {
		mLocation = location;
	}

	public void setCountryIso(String countryIso) {
		mCountryIso = countryIso;
	}

	/**
	 * if set to null, will neither include newsletter=1 nor newsletter=0 in the request
	 */
	public void setNewsletterChecked(Boolean newsletterChecked) {
		mNewsletterChecked = newsletterChecked;
	}

	public void setProvider(IdentityProvider identityProvider) {
		mProvider = identityProvider;
	}
}
