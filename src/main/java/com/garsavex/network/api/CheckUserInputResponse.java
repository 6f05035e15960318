/*
 * Reads the user input check reply through an anonymous SAX handler.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CheckUserInputResponse extends XMLResponse {

	protected CheckUserInputResponse(CheckUserInputRequest request, HttpResponse httpResponse,
			Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected com.garsavex.network.api.XMLResponse.SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			// This override only delegates to the base handler, so start elements are handled
			// exactly as SAXContentHandler handles them.
			@Override
			protected void doStartElement(String uri, String localName, String name,
					Attributes atts) throws SAXException {
				super.doStartElement(uri, localName, name, atts);
			}
		};
	}

}
