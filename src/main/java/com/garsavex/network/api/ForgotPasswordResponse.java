/*
 * Response for password recovery. Its handler overrides doStartElement with an empty body and does
 * not call super, so no start element is acted on and no fields are read.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ForgotPasswordResponse extends XMLResponse {

    protected ForgotPasswordResponse(final APIRequest<? extends APIResponse> request,
                                     final HttpResponse httpResponse, final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri, final String localName, final String qName,
                                          final Attributes atts) throws SAXException {
            }
        };
    }

}
