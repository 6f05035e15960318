/*
 * Collects the text of each "list" element in the reply into a list of trimmed strings. A start
 * tag switches capture on with a fresh buffer. Character events append to that buffer while
 * capture is on, and an end tag stores the text and switches capture off.
 */
package com.garsavex.network.api;

import com.garsavex.helpers.StringUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UsesLeftResponse extends XMLResponse {

	public static final String ELEMENT_USES_LEFT = "list";

	private boolean mIsUsesLeftElement;
	private StringBuilder mUsesLeftStringBuilder;
	private ArrayList<String> mUsesLeftStrings = new ArrayList<String>();

	protected UsesLeftResponse(APIRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	public ArrayList<String> getUsesLeft() {
		return mUsesLeftStrings;
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

				if (ELEMENT_USES_LEFT.equals(localName)) {
					mIsUsesLeftElement = true;
					// A new builder for each element keeps text from an earlier list element out
					// of the next one.
					mUsesLeftStringBuilder = new StringBuilder();
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (mIsUsesLeftElement) {
					// Text split across several calls is joined in the element's builder.
					mUsesLeftStringBuilder.append(ch, start, length);
				}

				super.characters(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// The builder is null until the first list element opens, so an empty string is
				// used before then to avoid a null dereference.
				final String usesLeftString = (mUsesLeftStringBuilder != null) ? mUsesLeftStringBuilder.toString().trim() : "";
				// Any end tag reached while capturing stores non-blank text and ends capture; for
				// example "  3 " is stored as "3", while whitespace-only text stores nothing and
				// leaves capture on.
				if (!StringUtils.isEmptyString(usesLeftString) && mIsUsesLeftElement) {
					mUsesLeftStrings.add(usesLeftString);
					mIsUsesLeftElement = false;
				}

				super.endElement(uri, localName, qName);
			}
		};
	}
}
