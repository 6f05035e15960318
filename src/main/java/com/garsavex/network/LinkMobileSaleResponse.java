/*
 * Parses the XML reply to a LinkMobileSaleRequest: its SAX handler reads the sale id, linked user
 * id and linked user email from attributes of the response element, and the getters return them.
 */
package com.garsavex.network;

import com.garsavex.network.api.XMLResponse;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkMobileSaleResponse extends XMLResponse {
	private long mMobileSaleId;
	private long mLinkedUserId;
	private String mLinkedUserEmail;

	protected LinkMobileSaleResponse(LinkMobileSaleRequest request, HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// The fields are set only here, so they stay 0, 0 and null if no response element
				// appears.
				if ("response".equals(localName)) {
					// parseLong gets 0 as its fallback value for this attribute and the next.
					mMobileSaleId = parseLong(atts.getValue("mobile_sale_id"), 0);
					mLinkedUserId = parseLong(atts.getValue("linked_user_id"), 0);
					// SAX getValue returns null for an absent attribute, so the email may be null.
					mLinkedUserEmail = atts.getValue("linked_user_email");
				}
			}
		};
	}

	public long getMobileSaleId() {
		return mMobileSaleId;
	}

	public long getLinkedUserId() {
		return mLinkedUserId;
	}

	public String getLinkedUserEmail() {
		return mLinkedUserEmail;
	}
}
