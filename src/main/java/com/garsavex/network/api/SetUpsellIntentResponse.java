package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * After the request is completed, the {@link com.garsavex.network.api.SetUpsellIntentResponse}
 * is constructed by building it from the parsed response.
 */
public class SetUpsellIntentResponse extends XMLResponse {

    public SetUpsellIntentResponse(APIRequest request, HttpResponse response, Exception parsingError) {
        super(request, response, parsingError);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                // Nothing to parse
            }
        };
    }
}
