/*
 * Builds a UserData object and a user id from the attributes of the root response element of an
 * XML reply. If no response element arrives, getUserData returns null and getUserId returns 0.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserData;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetUserDataResponse extends XMLResponse{

	private UserData mUserData;
	private long mUserId;

	public GetUserDataResponse(APIRequest<? extends APIResponse> request,
			HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName,
					String name, Attributes atts) throws SAXException {
				if ("response".equals(localName)) {
					mUserId = parseLong(atts.getValue("user_id"), 0);
					// date_of_birth is in seconds and becomes a Date after multiplying by 1000, so
					// 86400 gives 86,400,000 ms. A value of 0, or a missing value read with
					// fallback 0, gives a null date.
					long date_of_birth = parseLong(atts.getValue("date_of_birth"), 0);
					mUserData = new UserData(
							atts.getValue("username"),
							atts.getValue("email"),
							atts.getValue("firstname"),
							atts.getValue("lastname"),
							date_of_birth != 0 ? new Date(date_of_birth*1000) : null,
							atts.getValue("profile_pic"),
							atts.getValue("password_hint"),
							parseInt(atts.getValue("has_password"), 0) == 1,
							parseInt(atts.getValue("newsletter"), 0) == 1
							);
				}

			}
		};
	}

	public UserData getUserData() {
		return mUserData;
	}

	public long getUserId() {
		return mUserId;
	}


}
