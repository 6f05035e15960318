/*
 * Reads the author attribute of the location_image element from an image-info reply; it is the
 * only value kept.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetImageInfoResponse extends XMLResponse {

    /**
     * Null until a location_image element is seen, and also when that element has no author
     * attribute; a later location_image replaces it.
     */
    private String mAuthor;

    protected GetImageInfoResponse(final GetImageInfoRequest request, final HttpResponse httpResponse,
                                   final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri, final String localName, final String qName,
                                          final Attributes atts) throws SAXException {
                // The parent handler sees each start element before the author is read.
                super.doStartElement(uri, localName, qName, atts);
                switch (localName) {
                    case "location_image":
                        mAuthor = atts.getValue("author");
                        break;
                }
            }
        };
    }

    public String getAuthor() {
        return mAuthor;
    }
}
