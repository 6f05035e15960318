/*
 * Builds a form-encoded POST that signs the user in through an identity provider. The constructor
 * only stores its arguments. buildMethod later turns them into form parameters on the URL from
 * build(), and buildResponse wraps the reply in a SignInResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Provides the parameters used for sign in.
 */
public class SignInRequest extends APIRequest<SignInResponse> {
    private String mEmail;
    private IdentityProvider mProvider;
    private Location mLocation;
    private String mCountryIso;
    private boolean mIsInteractive;

    public SignInRequest(IdentityProvider provider, String uniqueId, Location location,
                         String countryCode, boolean isInteractive,
                         Language deviceLanguage, Context context) {
        super(context, deviceLanguage);
        mEmail = uniqueId;
        mProvider = provider;
        mLocation = location;
        mCountryIso = countryCode;
        mIsInteractive = isInteractive;
    }

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());
        builder.addParameter("email", mEmail);
        builder.addParameter("provider", mProvider.getUniqueProviderName());
        // Each entry of the provider's identity data becomes its own form parameter. mProvider
        // must be non-null here, since this line and the one above dereference it.
        for (Map.Entry<String, String> entry : mProvider.getUnmodifiableIdentityDataMap().entrySet()) {
            builder.addParameter(entry.getKey(), entry.getValue());
        }

        // optional: location data
        if(mLocation != null) {
            // Coordinates are sent only when a location was given, as two separate parameters.
            builder.addParameter("latitude", mLocation.getLatitude());
            builder.addParameter("longitude", mLocation.getLongitude());
        }

        // optional: country code
        if(!TextUtils.isEmpty(mCountryIso)) {
            builder.addParameter("country_code", mCountryIso);
        }

        // The boolean is sent as 1 or 0.
        builder.addParameter("interactive", mIsInteractive?1:0);

        return builder.build();
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_in;
    }

    @Override
    public SignInResponse buildResponse(HttpResponse response, Exception exception) {
        return new SignInResponse(this, response, exception);
    }
}
