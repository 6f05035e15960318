/*
 * Builds a form POST that changes account fields, sending only the fields a caller has set.
 * Callers fill the request through the setters. buildMethod then turns each set field into one
 * form parameter on the endpoint named by the string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class UpdateUserDataRequest extends APIRequest<UpdateUserDataResponse> {
	private long mUserId;
	private String mCode;
	private String mUsername;
	private String mOldPassword;
	private String mPassword;
	private String mFirstName;
	private String mLastName;
	/**
	 * Separates "date of birth never set" from "set to null": only the setter raises this flag,
	 * and a null date then still sends an empty value.
	 */
	private boolean mDateOfBirthSet;
	private Date mDateOfBirth;
	/**
	 * Boxed so that null means the field is left out, while true and false are sent as 1 and 0.
	 */
	private Boolean mNewsletterChecked;

	public UpdateUserDataRequest(Context context, Language language) {
		super(context, language);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_update_user_data;
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		final HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());
		// A user id of 0 or below counts as unset and is left out of the form.
		if (mUserId > 0) {
			builder.addParameter("user_id", mUserId);
		}
		
		if (mCode != null) {
			builder.addParameter("code", mCode);
		}
		
		if (mUsername != null) {
			builder.addParameter("username", mUsername);
		}
		
		if (mOldPassword != null) {
			builder.addParameter("old_password", mOldPassword);
		}
		
		if (mPassword != null) {
			builder.addParameter("password", mPassword);
		}
		
		if (mFirstName != null) {
			builder.addParameter("firstname", mFirstName);
		}
		
		if (mLastName != null) {
			builder.addParameter("lastname", mLastName);
		}
		
		if (mNewsletterChecked != null) {
			builder.addParameter("newsletter", mNewsletterChecked.booleanValue() ? 1 : 0);
		}
		
		if (mDateOfBirthSet) {
			// Milliseconds are cut down to whole seconds, so 86,400,000 ms becomes 86400; a null
			// date sends an empty string instead.
			builder.addParameter("date_of_birth", (mDateOfBirth != null) ? Long.valueOf(mDateOfBirth.getTime() / 1000) : "");
		}
		
		return builder.build();
	}

	@Override
	public UpdateUserDataResponse buildResponse(HttpResponse response, Exception exception) {
		return new UpdateUserDataResponse(this, response, exception);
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

	public void setOldPassword(String oldPassword) {
		mOldPassword = oldPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		mDateOfBirth = dateOfBirth;
		// Raises the flag even for null, so calling this with null asks for an empty date_of_birth
		// parameter rather than omitting it.
		mDateOfBirthSet = true;
	}

	public void setNewsletterChecked(Boolean newsletterChecked) {
		mNewsletterChecked = newsletterChecked;
	}
}
