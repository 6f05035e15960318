/*
 * Reads the sale id, the linked user id and the linked user email from the attributes of the
 * response element. The ids stay 0 when they are missing.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddMobileSaleResponse extends XMLResponse {
    private long mMobileSaleId;
    private long mLinkedUserId;
    private String mLinkedUserEmail;

    public AddMobileSaleResponse(APIRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

                // Only the response element is looked at; attributes on any other element are
                // ignored.
                if (ELEMENT_RESPONSE.equals(localName)) {
                    // A missing or unparsable attribute leaves the id at 0.
                    mMobileSaleId = parseLong(atts.getValue("mobile_sale_id"), 0);
                    mLinkedUserId = parseLong(atts.getValue("linked_user_id"), 0);
                    // SAX getValue returns null when the attribute is absent, so the email may be
                    // null.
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
