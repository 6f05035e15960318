/*
 * Reads the account details returned for a verified code from attributes of the root response
 * element into fields that the getters expose. Fields keep their Java defaults until parse() meets
 * that element. A reply without it leaves ids and modes at 0 and strings at null.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VerifyCodeResponse extends XMLResponse {

	private long mUserId;
	private String mUserName;
	private String mPasswordHint;
	private int mNewsletterCheckboxMode;
	private String mTermsOfServiceUrl;
	
	protected VerifyCodeResponse(
			APIRequest<? extends APIResponse> request,
			HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				if ("response".equals(localName)) {
					// Missing or malformed numbers fall back to 0 here, while absent text
					// attributes leave the fields null.
					mUserId = parseLong(atts.getValue("user_id"), 0);
					mUserName = atts.getValue("username");
					mPasswordHint = atts.getValue("password_hint");
					mNewsletterCheckboxMode = parseInt(atts.getValue("newsletter_checkbox"), 0);
					mTermsOfServiceUrl = atts.getValue("tos_url");
				} 
			}
		};
	}

	public long getUserId() {
		return mUserId;
	}
	
	public String getUserName() {
		return mUserName;
	}
	
	public String getPasswordHint() {
		return mPasswordHint;
	}
	
	public int getNewsletterCheckboxMode() {
		return mNewsletterCheckboxMode;
	}
	
	public String getTermsOfServiceUrl() {
		return mTermsOfServiceUrl;
	}
}
