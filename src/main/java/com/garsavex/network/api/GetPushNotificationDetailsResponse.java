/*
 * Parses an XML reply about one push notification into a message, a URL and a numeric type id,
 * plus an error code read from the root response element. The anonymous SAX handler writes
 * straight into this object's fields as start tags arrive. The getters therefore return meaningful
 * values only once the body has been parsed; before that they hold null, 0 and -1.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetPushNotificationDetailsResponse extends
		XMLResponse {

	public static final String ELEMENT_PUSH_NOTIFICATION = "push_notification";
	public static final String ATTR_MESSAGE = "message";
	public static final String ATTR_URL = "url";
	public static final String ATTR_TYPE_ID = "type_id";

	public static final String ATTR_ERROR_CODE = "err_code";
	public static final String ATTR_ERROR_STR = "err_str";

	/**
	 * Stays -1 until a response element is seen or setErrorCode is called; the response element is
	 * also read with -1 as parseInt's fallback.
	 */
	private int	mErrorCode = -1;

	private String mMessage;
	private String mUrl ;
	private int mTypeId ;

	protected GetPushNotificationDetailsResponse(
			APIRequest request,
			HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName,
					String name, Attributes atts) throws SAXException {
				if (ELEMENT_PUSH_NOTIFICATION.equals(localName)) {
					mMessage = atts.getValue(ATTR_MESSAGE);
					mUrl = atts.getValue(ATTR_URL);
					String typeString = atts.getValue(ATTR_TYPE_ID);
					// Without a type_id attribute mTypeId is not reset and keeps its current
					// value, which is 0 for a fresh object.
					if ( typeString != null )
					{
						mTypeId = parseInt(atts.getValue(ATTR_TYPE_ID), 0);
					}
				}
				if ( "response".equals(localName) )
				{
					mErrorCode = parseInt(atts.getValue(ATTR_ERROR_CODE), -1);
				}

			}
		};
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getTypeId() {
		return mTypeId;
	}


}
