package com.garsavex.network;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.api.APIRequest;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Return parameters:
 * mobileSaleId
 * linkedUserId
 * linkedUserEmail
 */
public class LinkMobileSaleRequest extends APIRequest<LinkMobileSaleResponse> {
	private final int mGuideId;
	private final long mMobileSaleId;
	private final long mUserId;

	/**
	 * Links a mobile sale purchase to a guide or user account.
	 * 
	 * @param guideId the guide ID to create the permission for.
	 * @param mobileSaleId the purchase to create the link for.
	 * @param userId (optional) the user ID, only included in the hmac if greater than 0.
	 * @param context the application context.
	 * @param language the language of the response messages.
	 */
	public LinkMobileSaleRequest(int guideId, long mobileSaleId, long userId, Context context, Language language) {
		super(context, language);
		mGuideId = guideId;
		mMobileSaleId = mobileSaleId;
		mUserId = userId;
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		// The form is posted to the URL from build(), which is based on the method-name resource.
		HttpPostFormRequestBuilder b = new HttpPostFormRequestBuilder(build());
		b.addParameter("guide_id", mGuideId);
		// A mobile sale id of 0 or less is left out of both the form and the hmac.
		if (mMobileSaleId > 0) {
			b.addParameter("mobile_sale_id", mMobileSaleId);
		}
		ApiManager sm = ApiManager.getInstance();
		try {
			// The hmac input concatenates getAss(), the guide id, the user id if above 0, and the
			// sale id if above 0; guide 5 with user 0 and sale 9 gives getAss()+"59". The server
			// must build the same string.
			b.addParameter("hmac", StringUtils.sha256_base64(sm.getAss() + mGuideId + (mUserId > 0 ? mUserId : "") + (mMobileSaleId > 0 ? mMobileSaleId : "")));
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// A missing SHA-256 provider stops the request instead of sending it without an hmac.
			throw new IllegalStateException("Could not generate hmac!", e);
		}
		return b.build();
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_tripcloud_link_mobile_sale;
	}

	@Override
	public LinkMobileSaleResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new LinkMobileSaleResponse(this, httpResponse, exception);
	}
}
