/*
 * Parses the voucher-creation reply, taking a preview link and a voucher id from the attributes of
 * the response element. The preview flag is copied from the request when the response is
 * constructed, so the response reports the mode it was requested in without reading it from the
 * reply.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CreateVoucherResponse extends XMLResponse {
    private String mPreviewUrl;

    /**
     * Stays 0 when no response element is parsed; parseLong is also given 0L as its default.
     */
    private long mVoucherId;

    private final boolean mPreview;

    protected CreateVoucherResponse(final CreateVoucherRequest request, final HttpResponse httpResponse,
                                    final Exception exception) {
        super(request, httpResponse, exception);
        mPreview = request.isPreview();
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri, final String localName, final String qName,
                                          final Attributes atts) throws SAXException {
                // The parent handler sees every start element first, and only then is the response
                // element read here.
                super.doStartElement(uri, localName, qName, atts);
                if ("response".equals(localName)) {
                        // Null when the preview_link attribute is absent.
                        mPreviewUrl = atts.getValue("preview_link");
                        mVoucherId = parseLong(atts.getValue("voucher_id"), 0L);
                }
            }
        };
    }

    public boolean isPreview() {
        return mPreview;
    }

    public long getVoucherId() {
        return mVoucherId;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }
}
